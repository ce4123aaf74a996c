/*
 * Checks how SplitRevenueStrategy, built with 1.0 and 0.5, splits an item's revenue into reported
 * items and what it leaves on the item. item() builds a TaichiEventItem and sets only its revenue.
 */
package com.melteno.data.taichi.datastore.model;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class SplitRevenueStrategyTest {
    private static TaichiEventItem item(double revenue) {
        TaichiEventItem item = new TaichiEventItem("rev", null, null, 0.1, null, null, null, null, 0.0, 0.0, 0, false);
        item.setRevenue(revenue);
        return item;
    }

    @Test
    public void splitsIntoChunksAndReportsTheLeftoverWithItsValue() {
        // A revenue of 1.3 yields three items: 0.5 first and the 0.3 leftover last.
        List<TaichiEventItem> report = new SplitRevenueStrategy(1.0, 0.5).processRevenue(item(1.3));
        assertEquals(3, report.size());
        assertEquals(0.5, report.get(0).getValue(), 1e-9);
        assertEquals(0.3, report.get(2).getValue(), 1e-9);
    }

    @Test
    public void leftoverBelowBaseIsKeptForLater() {
        TaichiEventItem item = item(1.05);
        // A revenue of 1.05 yields two items, and the 0.05 remainder stays on the item's revenue.
        List<TaichiEventItem> report = new SplitRevenueStrategy(1.0, 0.5).processRevenue(item);
        assertEquals(2, report.size());
        assertEquals(0.05, item.getRevenue(), 1e-9);
    }
}
