/*
 * Checks how BaseQuickAdapter places a header view and maps clicks. A three-item adapter gets a
 * header after setAdapter, and the RecyclerView is measured and laid out at 480×800. The header
 * then sits at child 0 and the data rows follow it. The click listener receives the data index,
 * not the adapter position.
 */
package com.chad.library.adapter.base;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BaseQuickAdapterTest {

    /**
     * Binds each string into text1 of the platform's one-line list item.
     */
    static class TextAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
        TextAdapter(List<String> data) {
            super(android.R.layout.simple_list_item_1, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            helper.setText(android.R.id.text1, item);
        }
    }

    @Test
    public void headerTakesTheFirstRowAndClicksReportDataPositions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        TextAdapter adapter = new TextAdapter(new ArrayList<>(Arrays.asList("a", "b", "c")));
        recyclerView.setAdapter(adapter);
        TextView header = new TextView(activity);
        header.setText("header");
        // Added after setAdapter, so the header shifts existing rows down by one.
        adapter.addHeaderView(header);
        List<String> clicked = new ArrayList<>();
        // Looks the item up in getData() by the given position, so a wrong header offset shows up
        // as a wrong letter.
        adapter.setOnItemClickListener((a, view, position) -> clicked.add(position + ":" + adapter.getData().get(position)));

        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 800);

        // One header row plus three data rows.
        assertEquals(4, recyclerView.getChildCount());
        // The header view is wrapped in a container, so its TextView is the first child of child
        // 0.
        assertEquals("header", ((TextView) ((android.view.ViewGroup) recyclerView.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("b", ((TextView) recyclerView.getChildAt(2)).getText().toString());
        // Clicking the header records nothing; clicking child 2, the "b" row, records data
        // position 1.
        recyclerView.getChildAt(0).performClick();
        recyclerView.getChildAt(2).performClick();
        assertEquals(Arrays.asList("1:b"), clicked);
    }
}
