/*
 * Checks that a dynamic event config item, parsed by Gson with the LgData and DynamicValue
 * adapters, expands into plain event config items. Every listed count for an extra event must
 * appear among the expanded items. For weighted pairs, only a count with nonzero weight may be
 * picked. An item with an empty event name is invalid.
 */
package com.melteno.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melteno.common.model.config.DynamicIntValueDeserializer;
import com.melteno.common.model.config.DynamicValue;
import com.melteno.common.model.config.LGDataAdapter;
import com.melteno.common.model.event.DynamicEventConfigItem;
import com.melteno.common.model.event.EventConfig;
import com.melteno.common.model.event.EventConfigItem;
import com.melteno.common.model.event.LgData;
import com.melteno.common.model.event.RawEventConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class EventConfigTest {
    /**
     * lg arrives as a bare array and extra_events values as count lists or [count, weight] pairs,
     * which these adapters read.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(LgData.class, new LGDataAdapter())
            .registerTypeAdapter(DynamicValue.class, new DynamicIntValueDeserializer())
            .create();

    @Test
    public void listedCountsExpandIntoOneItemEach() {
        DynamicEventConfigItem item = gson.fromJson("{\"event\":\"e1\",\"event_adjust\":\"tok\",\"a\":3,"
                + "\"lg\":[1.5,7,2.0],\"extra_events\":{\"open\":[3,5],\"win\":[[2,1.0],[9,0]]}}", DynamicEventConfigItem.class);
        assertTrue(item.isValid());
        // From lg [1.5, 7, 2.0] the time window is the middle value, 7.
        assertEquals(7, item.getLg().getTimeWindow());
        EventConfig config = new RawEventConfig(List.of(item.toRawEventConfigItem())).toEventConfig();
        Set<Integer> opens = new HashSet<>();
        for (EventConfigItem i : config.getEventConfigItemList()) {
            // a is copied unchanged onto every expanded item.
            assertEquals(3, i.getA());
            // The weighted pick never takes a zero-weight count.
            assertEquals(Integer.valueOf(2), i.getExtra_events().get("win"));
            opens.add(i.getExtra_events().get("open"));
        }
        // Both listed open counts, 3 and 5, appear across the items.
        assertEquals(Set.of(3, 5), opens);
        assertFalse(gson.fromJson("{\"event\":\"\"}", DynamicEventConfigItem.class).isValid());
    }
}
