/*
 * Parses small scenes at a given density and compares the scene's size, background colour and
 * component list with what the XML declares. It then checks that scenes missing required values,
 * or naming an unknown component, are refused with a message that names the problem. Refusal
 * messages are matched by substring only.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Component;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Scene;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.ParticleEffect;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.sprite.Sprite;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.wave.Wave;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneParserTest {

    @Test
    public void aSceneIsSizedByDensityAndKeepsItsComponentsInDocumentOrder() {
        // Density 2 scales the declared size, so the expected 200 x 600 is twice the values
        // written in the XML.
        Scene scene = Host.parse("order_scene", 2f);

        assertEquals(200f, scene.getWidth(), 0f);
        assertEquals(600f, scene.getHeight(), 0f);
        // The colour is compared as the float array that Utils.colorIntToFloats makes from the
        // ARGB int, with zero tolerance.
        assertArrayEquals(Utils.colorIntToFloats(0xff112233), scene.getBackgroundColor(), 0f);

        // Reads the private component list, whose index order must follow document order; the
        // third component's id and enabled state go unchecked.
        List<Component> components = Host.field(scene, "mComponents");
        assertEquals(3, components.size());
        assertTrue(components.get(0) instanceof Wave);
        assertTrue(components.get(1) instanceof Sprite);
        assertTrue(components.get(2) instanceof ParticleEffect);
        assertEquals("first", components.get(0).getId());
        assertEquals("second", components.get(1).getId());
        assertEquals(true, components.get(0).isEnabled());
        // The second component is declared disabled, so the parser must carry the flag over rather
        // than enable every component.
        assertEquals(false, components.get(1).isEnabled());
    }

    @Test
    public void scenesAndWavesWithoutTheirRequiredValuesAreRefused() {
        // Each resource breaks exactly one rule: a missing size, an unknown tag, a wave without
        // src, or a wave's bad period or grid values.
        assertTrue(Host.refusal("no_size_scene").contains("width and height must be provided"));
        assertTrue(Host.refusal("unknown_tag_scene").contains("Unknown component type cloud"));
        assertTrue(Host.refusal("wave_without_src_scene").contains("src attribute must be provided"));
        assertTrue(Host.refusal("wave_bad_period_scene").contains("periodX and periodY"));
        assertTrue(Host.refusal("wave_bad_grid_scene").contains("gridX and gridY"));
    }
}
