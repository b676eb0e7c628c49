/*
 * Shows rebate categories as an expandable list read from the content provider, in a near-me or
 * global mode taken from the launching intent. The mode fixes three where clauses: one for the
 * top-level groups, one for a single category by id, and one for the children of a parent. Tapping
 * a group that has children toggles it open or closed. Tapping a group without children, or any
 * child, looks the category up again by id and opens the product list with its id and name.
 * Refresh starts the API service; the spinner clears when the adapter reports changed data.
 * Cursors are tracked in a list and closed on destroy.
 */
package com.calmemex.gorebate;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;

import com.calmemex.provider.GoRebate;
import com.calmemex.provider.CalmemexAPIService;

import java.util.ArrayList;
import java.util.Iterator;

public class CategoryList extends ExpandableListActivity
{
    /**
     * Intent extra that picks the mode. With neither mode the top-level where clause stays empty,
     * so every category is listed.
     */
    public static final String PARAM_MODE = "mode";
    public static final int MODE_NEAR_ME = 1;
    public static final int MODE_GLOBAL = 2;

    public static final int MENU_ITEM_REFRESH = Menu.FIRST;
    public static final int MENU_ITEM_SORT = Menu.FIRST + 1;

    /**
     * Cursors registered through this class's startManagingCursor; onDestroy closes each one still
     * listed. Access is synchronized on the list itself.
     */
    private ArrayList<Cursor> managedCursors = new ArrayList<Cursor>();

    // The GoRebate columns we are interested in the cursor
    private static final String[] PROJECTION = new String[] {"_id", "name"};

    // The additional GoRebate columns we are interested in about subcategories
    private static final String[] CHILD_PROJECTION = new String[] {"_id", "parent_id", "name"};

    /**
     * Prefix for looking up one category by id; the id is appended as text. For example, "global=0
     * AND _id = " plus 12 gives global=0 AND _id = 12.
     */
    private String mCategoryWhere;

    /**
     * Prefix for the children of a parent category. For example, "global=1 AND parent_id=" plus 5
     * gives global=1 AND parent_id=5.
     */
    private String mSubCategoryWhere;

    private ExpandableListAdapter mAdapter;

    /**
     * Column of _id in the group cursor, read in getChildrenCursor to find each group's children.
     */
    private int mGroupIdColumnIndex;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must be requested before setContentView. It lets the title bar show the spinner
        // used during refreshes.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

        // Perform a managed query. The Activity will handle closing and requerying the cursor
        // when needed.
        Intent intent = getIntent();
        
        // The value is 0 when the extra is missing, which matches neither mode.
        int mode = intent.getIntExtra(PARAM_MODE, 0);

        // The categories URI is stored as the intent's data; later queries read it back through
        // getIntent().getData().
        intent.setData(GoRebate.Categories.CONTENT_URI);

        setContentView(R.layout.category_list_view);

        String where = "";
        switch (mode)
        {
            // Near-me lists categories with global=0 and no parent, meaning parent_id is 0 or
            // null.
            case MODE_NEAR_ME:
                where ="global=0 AND (parent_id=0 OR parent_id IS NULL)";
                mCategoryWhere = "global=0 AND _id = ";
                mSubCategoryWhere = "global=0 AND parent_id=";
                break;

            case MODE_GLOBAL:
                where ="global=1 AND (parent_id=0 OR parent_id IS NULL)";
                mCategoryWhere = "global=1 AND _id = ";
                mSubCategoryWhere = "global=1 AND parent_id=";
                // Only global mode fetches categories from the server on open; near-me shows the
                // rows already stored.
                UpdateCategoriesFromCalmemex();
                break;
        }

        // Get the list of categories.
        Cursor c = managedQuery(getIntent().getData(), PROJECTION, where, null, "UPPER(name) ASC");
        // Also registered in this class's own list, so onDestroy closes it.
        startManagingCursor(c);

        // Throws if the projection lacks _id; PROJECTION includes it.
        mGroupIdColumnIndex = c.getColumnIndexOrThrow("_id");

        // Set up our adapter
        mAdapter = new MyExpandableListAdapter(c, this,
                R.layout.category_list_item,
                R.layout.category_list_sub_item,
                new String[] {"name"},
                new int[] {R.id.category_name},
                new String[] {"name"},
                new int[] {R.id.category_name});

        // wire up to an observer that sets the list visibility based on the whether
        // the data set of the activity grows beyond zero.  Also, toggle off the progress
        // indicator
        mAdapter.registerDataSetObserver(new DataSetObserver()
        {
            // Fires when the cursor data changes, for example after the service writes new
            // categories. It shows the list and stops the refresh spinner.
            @Override
            public void onChanged()
            {
                setListVisibility(View.VISIBLE);
                setProgressBarIndeterminateVisibility(false);
            }
        });

        setListAdapter(mAdapter);

        ExpandableListView lv = getExpandableListView();
        lv.setTextFilterEnabled(false);
        // A clear pixel replaces the default expand arrow, so no arrow is visible.
        lv.setGroupIndicator(getResources().getDrawable(R.drawable.clear_pixel));
        
        lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id)
            {
                boolean bResult = false;
                                
                // The group's row id is its category _id, so it serves as the parent id when
                // looking for children.
                if (hasChildren(String.valueOf(id)))
                {
                    if (parent.isGroupExpanded(groupPosition))
                    {
                        parent.collapseGroup(groupPosition);
                    }
                    else
                    {
                        parent.expandGroup(groupPosition);
                    }

                    // Returning true marks the click as handled, so the list doesn't run its own
                    // expand step as well.
                    bResult = true;
                }
               else
                {
                    // no children - launch product list
                        Cursor c = managedQuery(getIntent().getData(), PROJECTION, mCategoryWhere + String.valueOf(id), null, "UPPER(name) ASC");
                        startManagingCursor(c);
                        // If the lookup finds no row, bResult stays false and nothing is launched.
                        c.moveToFirst();
                        if (!c.isClosed() && !c.isBeforeFirst() && !c.isAfterLast())
                        {
                            String calmemex_id = c.getString(c.getColumnIndex("_id"));

                            // we have an id, now launch the product list activity!
                            Intent productIntent = new Intent();
                            productIntent.setClass(getApplicationContext(), ProductList.class);
                            // The product list gets the category id as a string and the category
                            // name as its screen title.
                            productIntent.putExtra("category", calmemex_id);
                            productIntent.putExtra("screen_title", c.getString(c.getColumnIndex("name")));
                            startActivity(productIntent);

                            bResult = true;
                        }
                        // the tap's lookup is done with
                        stopManagingCursor(c);
                        // The cursor is removed from the tracked list before closing, so the list
                        // doesn't keep it.
                        c.close();
                   
                }
                

                return bResult;
            }

        });
        
        // we want to capture the click on a child item
        // so we can intercept it and fire off the product list activity
        lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {

            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
            {
                boolean bResult = false;
                
                // The child's row id is its own _id, so the same single-category lookup used for a
                // childless group finds it.
                Cursor c = managedQuery(getIntent().getData(), PROJECTION, mCategoryWhere + String.valueOf(id), null, "UPPER(name) ASC");
                startManagingCursor(c);
                c.moveToFirst();
                if (!c.isClosed() && !c.isBeforeFirst() && !c.isAfterLast())
                {
                    String calmemex_id = c.getString(c.getColumnIndex("_id"));

                    // we have an id, now launch the product list activity!
                    Intent productIntent = new Intent();
                    productIntent.setClass(getApplicationContext(), ProductList.class);
                    productIntent.putExtra("category", calmemex_id);
                    productIntent.putExtra("screen_title", c.getString(c.getColumnIndex("name")));
                    startActivity(productIntent);

                    bResult = true;
                }
                // the tap's lookup is done with
                stopManagingCursor(c);
                c.close();

                return bResult;
            }

        });

        // With no rows yet, the list holder keeps the visibility the layout gave it until the
        // observer shows it once data arrives.
        if (c.getCount() > 0)
        {
            setListVisibility(View.VISIBLE);
        }
    }
    
    private void setListVisibility(int visibility)
    {
        findViewById(R.id.layout_listholder).setVisibility(visibility);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        
        menu.add(0, MENU_ITEM_REFRESH, 0, R.string.refresh)
        	.setShortcut('1', 'r')
        	.setIcon(R.drawable.ic_menu_refresh);
        
        menu.add(0, MENU_ITEM_SORT, 0, R.string.sd_group_by)
    		.setShortcut('2', 's')
    		.setIcon(R.drawable.ic_menu_sort);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        
        switch (item.getItemId())
        {
            case MENU_ITEM_REFRESH:
                // Starts a category fetch; the results show up through the adapter's observer.
                UpdateCategoriesFromCalmemex();
                result = true;
                break;

            case MENU_ITEM_SORT:
                // Opens a dialog offering grouping by category or by retailer.
                changeGrouping();

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Clean up the cursors.
     */
    protected void onDestroy()
    {
        super.onDestroy();

        // Close every cursor tracked through startManagingCursor.
        destroyManagedCursors();
    }

    private void changeGrouping()
    {
        CharSequence[] items = {
                getText(R.string.browse_group_by_category),
                getText(R.string.browse_group_by_retailer)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.sd_group_by);

        builder.setIcon(0);

        // Category is pre-checked at index 0. Choosing it only closes the dialog, while index 1
        // switches to the retailer list.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                switch (item)
                {

                    case 1:
                        launchRetailerList();
                        break;

                    default:
                        break;
                }

                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();

        alert.show();
    }

    private void launchRetailerList()
    {
        // Finishing this screen means Back from the retailer list won't return to it.
        this.finish();

        Intent i = new Intent(getApplicationContext(), RetailerList.class);
        
        i.putExtra(RetailerList.PARAM_MODE, RetailerList.MODE_BROWSE);

        this.startActivity(i);
    }

    private void UpdateCategoriesFromCalmemex()
    {
        // The spinner is turned off by the adapter's observer once the data changes.
        this.setProgressBarIndeterminateVisibility(true);

        Intent intent = new Intent(this, CalmemexAPIService.class);
        // The type extra tells the shared API service what to fetch; it is "category" here and
        // "store" elsewhere.
        intent.putExtra("type", "category");
        startService(intent);
    }
    
    /**
     * Returns true when any category in the current mode has the given id as its parent_id. The
     * cursor is closed before returning.
     */
    private boolean hasChildren(final String parentCategoryID)
    {
        boolean foundChildren = false;
        
        Cursor childCursor = managedQuery(GoRebate.Categories.CONTENT_URI, CHILD_PROJECTION, mSubCategoryWhere + parentCategoryID, null, "UPPER(name) ASC");
        startManagingCursor(childCursor);
        childCursor.moveToFirst();

        if (childCursor.getCount() > 0)
        {
            foundChildren = true;
        }

        childCursor.close();
        
        return foundChildren;
    }
    
    /**
     * Tree adapter that binds the name column into both group rows and child rows. Each group's
     * children come from a fresh query.
     */
    public class MyExpandableListAdapter extends SimpleCursorTreeAdapter
    {
        public MyExpandableListAdapter(Cursor cursor, Context context, int groupLayout, int childLayout, String[] groupFrom,
                int[] groupTo, String[] childrenFrom, int[] childrenTo)
        {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childrenFrom, childrenTo);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor)
        {
            // Given the group, we return a cursor for all the children within that group
            String parentCategoryId = groupCursor.getString(mGroupIdColumnIndex);
            // For example, a group with _id 7 in near-me mode queries global=0 AND parent_id=7,
            // sorted by name without regard to case.
            Cursor childCursor = managedQuery(getIntent().getData(), CHILD_PROJECTION, mSubCategoryWhere + parentCategoryId, null, "UPPER(name) ASC");
            // Each returned children cursor is tracked so onDestroy closes it.
            startManagingCursor(childCursor);

            return childCursor;
        }

        /**
         * Both view overrides only defer to the default binding.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            // Perform default rebind
            return super.getGroupView(groupPosition, isExpanded, convertView, parent);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            // Perform default rebind
            return super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }
    }
    
    /**
     * Tracks a cursor so it is closed in onDestroy.
     */
    public void startManagingCursor(Cursor c)
    {
        // This overrides the Activity method without calling super, so cursors go only to this
        // list.
        synchronized (managedCursors)
        {
            // The contains check keeps the same cursor object from being listed twice.
            if (!managedCursors.contains(c))
            {
                managedCursors.add(c);
            }
        }
    }

    /**
     * Stops tracking a cursor.
     */
    public void stopManagingCursor(Cursor c)
    {
        synchronized (managedCursors)
        {
            // Removing a cursor that isn't tracked changes nothing.
            managedCursors.remove(c);
        }
    }

    /**
     * Destroy all managed cursors.
     */
    private void destroyManagedCursors()
    {
        synchronized (managedCursors)
        {
            // Cursors are closed but stay in the list.
            Iterator<Cursor> itr = managedCursors.iterator();

            while (itr.hasNext())
            {
                Cursor c = itr.next();

                c.close();
            }
        }
    }

}
