/*
 * Base screen for a paged list. load stores the list request and asks for the first page, loadPage
 * sets start from the rows already held and marks a load as running, and the subclass then sends
 * the request. onSuccess merges each page into data, which RowAdapter shows through the subclass's
 * getItemView. Scrolling to the bottom asks for the next page until the server's has_more is
 * false. The class also keeps a small menu of icon actions added at runtime.
 */
package com.zalsaro.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsaro.R;
import com.zalsaro.network.HttpHelper;
import com.zalsaro.network.JsonObject;
import com.zalsaro.network.UrlHelper;
import com.zalsaro.widget.CustomToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A screen whose content is a list loaded page by page from one request. Answers with request code 0
 * are pages; the subclass sends the request in loadPage(boolean) and handles its other request codes.
 */
public abstract class CommonListActivity extends Activity implements HttpHelper.Listener {

    /**
     * All rows loaded so far, in page order; RowAdapter and the row click handler both index into
     * it.
     */
    private final List<JsonObject> data = new ArrayList<>();
    private final RowAdapter adapter = new RowAdapter();
    /**
     * Both maps are keyed by the item's title resource, which also serves as its menu id;
     * insertion order sets the order of the icons.
     */
    private final Map<Integer, Integer> menuIcons = new LinkedHashMap<>();
    private final Map<Integer, View.OnClickListener> menuActions = new LinkedHashMap<>();
    private ListView listView;
    private UrlHelper listRequest;
    /**
     * Offset of the page being loaded; 0 marks a first page, which replaces data instead of adding
     * to it.
     */
    private int start;
    /**
     * True from loadPage until loadFinished, so scrolling cannot start a second page load while
     * one is running.
     */
    private boolean loading;
    /**
     * Set from the latest page's has_more; once true, scrolling stops asking for pages unless
     * loadMore is forced.
     */
    private boolean end;

    public abstract int getLayoutId();

    public abstract View getItemView(int position, View convertView, ViewGroup parent, JsonObject item);

    public abstract void onItemClick(View view, int position, long id, JsonObject item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                // Fires when the last row comes into view; the totalCount check keeps an empty
                // list from asking for a page.
                if (totalCount > 0 && firstVisible + visibleCount >= totalCount) {
                    loadMore(false);
                }
            }
        });
        showEmptyView(true);
        setRowsClickable(true);
    }

    /** Keeps the list request and loads its first page; reload drops its cached answers first. */
    public void load(UrlHelper request, boolean reload) {
        listRequest = request;
        if (reload) {
            LocalJsonCache.remove(request);
        }
        loadPage(true);
    }

    public void loadPage(boolean refresh) {
        // A refresh starts at 0; otherwise the offset is the number of rows held, so with 20 rows
        // the next page asks for start=20.
        start = refresh ? 0 : data.size();
        // UrlHelper.put replaces an earlier start in place, so one request object serves every
        // page, and the subclass must send this same object.
        listRequest.put("start", start);
        loading = true;
    }

    public void onSuccess(JsonObject result, int requestCode) {
        // Answers to the subclass's other requests also arrive here and are left to the subclass.
        if (requestCode != 0) {
            return;
        }
        if (start == 0) {
            data.clear();
            onFirstPage(result);
        } else {
            onNextPage(result);
        }
        data.addAll(result.getList("list"));
        onRowsLoaded(data);
        // A missing has_more reads as false, so such an answer ends paging.
        end = !result.getBoolean("has_more");
        adapter.notifyDataSetChanged();
        loadFinished();
    }

    public boolean onFailure(JsonObject result, int requestCode, boolean noAnswer) {
        // Clearing loading on failure lets the next scroll try the same page again, since start is
        // recomputed from data.
        loadFinished();
        CustomToast.show(result.getString("msg"));
        return true;
    }

    /** Called with all the rows loaded, before they show. */
    public void onRowsLoaded(List<JsonObject> list) {
    }

    /** Called with the first page's answer. */
    public void onFirstPage(JsonObject result) {
    }

    /** Called with the answer of each following page. */
    public void onNextPage(JsonObject result) {
    }

    public void loadMore(boolean force) {
        // force overrides end but never a load that is already running.
        if (!loading && (force || !end)) {
            loadPage(false);
        }
    }

    public void loadFinished() {
        loading = false;
    }

    public boolean isEnd() {
        return end;
    }

    public List<JsonObject> getData() {
        return data;
    }

    public RowAdapter getAdapter() {
        return adapter;
    }

    public ListView getListView() {
        return listView;
    }

    public Context getContext() {
        return this;
    }

    public Activity getActivity() {
        return this;
    }

    public void startForResult(Intent intent) {
        startActivityForResult(intent, 0);
    }

    /** Shows the layout's empty notice while the list has no rows. */
    public void showEmptyView(boolean show) {
        listView.setEmptyView(show ? findViewById(R.id.empty) : null);
    }

    public void setRowsClickable(boolean clickable) {
        listView.setOnItemClickListener(!clickable ? null : new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count header views: with one header, position 3 is row 2, and
                // taps on headers or footers fall outside data and are ignored.
                int row = position - listView.getHeaderViewsCount();
                if (row >= 0 && row < data.size()) {
                    CommonListActivity.this.onItemClick(view, row, id, data.get(row));
                }
            }
        });
    }

    public void setTintedBackground(TextView view, int backgroundRes, int colour, boolean textToo) {
        // mutate gives this view its own drawable state, so the tint does not spread to other
        // views drawn from the same resource.
        Drawable background = getResources().getDrawable(backgroundRes, null).mutate();
        background.setTint(colour);
        view.setBackground(background);
        if (textToo) {
            view.setTextColor(colour);
        }
    }

    public void clearMenu() {
        menuIcons.clear();
        menuActions.clear();
        invalidateOptionsMenu();
    }

    /**
     * Adding an existing title replaces its icon and action but keeps its place;
     * invalidateOptionsMenu makes the system rebuild the menu through onCreateOptionsMenu.
     */
    public void addMenuItem(int title, int icon, View.OnClickListener listener) {
        menuIcons.put(title, icon);
        menuActions.put(title, listener);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (Map.Entry<Integer, Integer> item : menuIcons.entrySet()) {
            // The title resource serves as both item id and title, and onOptionsItemSelected uses
            // that id to find the action.
            menu.add(0, item.getKey(), 0, item.getKey()).setIcon(item.getValue()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        View.OnClickListener action = menuActions.get(item.getItemId());
        if (action == null) {
            return super.onOptionsItemSelected(item);
        }
        // Actions get the list view as their View argument, because no menu view is passed.
        action.onClick(listView);
        return true;
    }

    public class RowAdapter extends BaseAdapter {

        public int getCount() {
            return data.size();
        }

        public JsonObject getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return CommonListActivity.this.getItemView(position, convertView, parent, data.get(position));
        }
    }
}
