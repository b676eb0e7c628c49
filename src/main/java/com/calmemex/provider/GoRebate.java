/*
 * Holds the shared contract between the content provider and its callers: the authority, the
 * content URIs, the MIME types, the default sort orders and the column names for each data set.
 * Each nested class implements BaseColumns, so each also carries _ID ("_id") and _COUNT
 * ("_count"). Collection MIME types use the "vnd.android.cursor.dir/" prefix and single-row types
 * use "vnd.android.cursor.item/". Each column string must match, letter for letter, a column in
 * the CREATE TABLE statements of the open helpers.
 */
package com.calmemex.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class GoRebate
{
    public static final String AUTHORITY = "com.calmemex.provider.GoRebate";
    public static final String CALMEMEX_TRACKING_ID = "YOUR_CALMEMEX_TRACKING_ID";
    public static final String BR_TRACKING_ID = "YOUR_BR_TRACKING_ID";

    /**
     * The private constructor blocks instantiation; the class exists only for its constants.
     */
    private GoRebate()
    {

    }

    /**
     * Describes the rebate table in rebate.db. It also gives the paths for the rebate–store and
     * rebate–category link tables in the same file.
     */
    public static final class Rebates implements BaseColumns
    {
        private Rebates()
        {

        }

        /**
         * MIME subtypes for rebates and rebate-store links
         */
        private static final String DATA_TYPE = "vnd.calmemex.rebate";
        /**
         * Subtype for rows of the rebate–store link table. It yields X_STORE_REBATE_CONTENT_TYPE
         * and X_STORE_REBATE_ITEM_TYPE.
         */
        private static final String X_STORE_REBATE_DATA_TYPE = "vnd.calmemex.xstorerebate";

        /**
         * Content URI for the rebate table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/rebate");
        /**
         * Path "xstorerebate" is matched apart from "/rebate", so a query on it can be served from
         * the x_store_rebate table.
         */
        public static final Uri X_STORE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/xstorerebate");
        /**
         * Path "xcategoryrebate" has no MIME type of its own in this class.
         */
        public static final Uri X_CATEGORY_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/xcategoryrebate");

        /**
         * MIME type for each item
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + DATA_TYPE;

        /**
         * MIME type for all items
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + DATA_TYPE;

        /**
         * Collection form of the link subtype, for example
         * "vnd.android.cursor.dir/vnd.calmemex.xstorerebate".
         */
        public static final String X_STORE_REBATE_CONTENT_TYPE = "vnd.android.cursor.dir/" + X_STORE_REBATE_DATA_TYPE;
        public static final String X_STORE_REBATE_ITEM_TYPE = "vnd.android.cursor.item/" + X_STORE_REBATE_DATA_TYPE;

        /**
         * Sort order
         */
        public static final String DEFAULT_SORT_ORDER = "UPPER(name) ASC";


        /**
         * Column config
         */
        public static final String NAME = "name";
        /**
         * These three columns are DATE in the rebate table. SQLite gives DATE no type of its own,
         * so the value is compared as stored.
         */
        public static final String DATE_START = "date_start";
        public static final String DATE_END = "date_end";
        public static final String DETAILS = "details";
        public static final String LOGO_URL = "logo_url";
        /**
         * The constant name differs from the column name "date_postmark"; the column string is
         * what queries use.
         */
        public static final String POSTMARK_BY = "date_postmark";
        public static final String REWARD_1 = "reward1";
        public static final String REWARD_2 = "reward2";
        public static final String REWARD_NAME = "reward_name";
        public static final String STANDARD_TEXT = "std_text";
        public static final String TYPE = "type";
        public static final String PRODUCT_LIST = "product_list";
        /**
         * The column is "category", the same name used in x_category_rebate. It is not
         * "category_id", the name used in x_store_category.
         */
        public static final String CATEGORY_ID = "category";
        public static final String LAST_MODIFIED = "last_modified";
        /**
         * Neither this column nor STORE_ID is in the rebate table; both are the columns of
         * x_store_rebate.
         */
        public static final String X_STORE_REBATE_ID = "x_rebate_id";
        public static final String STORE_ID = "store_id";
        /**
         * Here the column is "favorite", while Stores uses "favorited". Each name matches only its
         * own table.
         */
        public static final String FAVORITED = "favorite";

    }

    /**
     * Describes the store table in rebate.db and the path for rebate–store links seen from the
     * store side.
     */
    public static final class Stores implements BaseColumns
    {
        private Stores()
        {

        }

        /**
         * MIME subtypes for stores and rebate-store links
         */
        private static final String DATA_TYPE = "vnd.calmemex.store";
        /**
         * Subtype for the "xrebatestore" path. It is separate from the Rebates side's
         * "xstorerebate" subtype even though both paths concern the same link.
         */
        private static final String X_REBATE_STORE_DATA_TYPE = "vnd.calmemex.xrebatestore";

        /**
         * Content URI for the store table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/store");
        /**
         * "uniquestore" is its own path, so the provider can match it apart from "/store".
         */
        public static final Uri UNIQUE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/uniquestore");

        /**
         * Content URI for rebate-store links
         */
        public static final Uri X_REBATE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/xrebatestore");

        /**
         * MIME type for each item
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + DATA_TYPE;

        /**
         * MIME type for all items
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + DATA_TYPE;

        /**
         * MIME type for x rebate stores
         */
        public static final String X_REBATE_STORE_CONTENT_TYPE = "vnd.android.cursor.dir/" + X_REBATE_STORE_DATA_TYPE;
        public static final String X_REBATE_STORE_ITEM_TYPE = "vnd.android.cursor.item/" + X_REBATE_STORE_DATA_TYPE;

        /**
         * Sort order
         */
        public static final String DEFAULT_SORT_ORDER = "CAST(sort_dist AS REAL) ASC";

        /**
         * Column config
         */
        public static final String RETAILER_ID = "retailer_id";
        /**
         * Every column from here down is in the store table's CREATE statement in
         * RebateOpenHelper.
         */
        public static final String NAME = "name";
        public static final String ADDRESS = "address";
        public static final String CATEGORIES = "categories";
        public static final String CITY = "city";
        /**
         * "count" is a real column in the store table and is distinct from BaseColumns._COUNT,
         * which is "_count".
         */
        public static final String COUNT = "count";
        public static final String COUNTRY = "country";
        public static final String DISTANCE = "distance";
        public static final String DISTANCE_UNIT = "dist_unit";
        /**
         * sort_dist is stored as TEXT, so DEFAULT_SORT_ORDER casts it to REAL. As text, "10.5"
         * would sort before "9.2"; as numbers, 9.2 comes first.
         */
        public static final String SORT_DISTANCE = "sort_dist";
        public static final String BANNER_URL = "banner_url";
        public static final String LOGO_URL = "logo_url";
        public static final String MAPLOGO_URL = "maplogo_url";
        /**
         * LAT and LNG are TEXT columns. Any numeric use needs a cast or parsing.
         */
        public static final String LAT = "lat";
        public static final String LNG = "lng";
        public static final String PHONE = "phone";
        public static final String STATE = "state";
        public static final String TYPE = "type";
        public static final String ZIP = "zip";
        public static final String LAST_MODIFIED = "last_modified";
        /**
         * An INT column, unlike most of the TEXT store fields.
         */
        public static final String FAVORITED = "favorited";
    }

    /**
     * Describes the retailer table in rebate.db.
     */
    public static final class Retailers implements BaseColumns
    {
        private Retailers()
        {

        }

        /**
         * MIME subtype for retailers
         */
        private static final String DATA_TYPE = "vnd.calmemex.retailer";

        /**
         * Content URI for the retailer table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/retailer");

        /**
         * MIME type for each item
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + DATA_TYPE;

        /**
         * MIME type for all items
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + DATA_TYPE;

        /**
         * Sort order
         */
        public static final String DEFAULT_SORT_ORDER = "type ASC, UPPER(name) ASC";

        /**
         * Column config
         */
        public static final String NAME = "name";
        /**
         * type is INTEGER, so DEFAULT_SORT_ORDER sorts numerically by type first. UPPER(name) then
         * breaks ties, so within one type "apple" sorts before "Banana".
         */
        public static final String GLOBAL = "global";
        public static final String TYPE = "type";
        public static final String THUMBNAIL_URL = "thumb_url";
        /**
         * The count and the default store id are both INTEGER columns in the retailer table.
         */
        public static final String REBATE_COUNT = "rebate_count";
        public static final String DEFAULT_STORE_ID = "def_store_id";
        public static final String LAST_MODIFIED = "last_modified";
    }

    /**
     * Describes the categories table, which is in category.db, a separate database file from
     * rebate.db.
     */
    public static final class Categories implements BaseColumns
    {
        private Categories()
        {

        }

        /**
         * MIME subtype for categories
         */
        private static final String DATA_TYPE = "vnd.calmemex.category";

        /**
         * Content URI for the category table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/category");

        /**
         * Content URI for store-category links
         */
        public static final Uri X_STORE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/xstorecategory");

        /**
         * MIME type for each item
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + DATA_TYPE;

        /**
         * MIME type for all items
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + DATA_TYPE;

        /**
         * Sort order
         */
        public static final String DEFAULT_SORT_ORDER = "UPPER(name) ASC";

        /**
         * Column config
         */
        public static final String NAME = "name";
        /**
         * An INT column in the categories table.
         */
        public static final String PARENT_ID = "parent_id";
        public static final String LAST_MODIFIED = "last_modified";
        public static final String GLOBAL = "global";
        /**
         * STORE_ID and X_STORE_CATEGORY_ID are not columns of the categories table; they are the
         * columns of x_store_category in the same file.
         */
        public static final String STORE_ID = "store_id";
        public static final String X_STORE_CATEGORY_ID = "category_id";
    }

    /**
     * Gives the URI, MIME types, sort order and columns for products.
     */
    public static final class Products implements BaseColumns
    {
        private Products()
        {

        }

        /**
         * MIME subtype for products
         */
        private static final String DATA_TYPE = "vnd.calmemex.product";

        /**
         * Content URI for the product table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/product");

        /**
         * MIME type for each item
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + DATA_TYPE;

        /**
         * MIME type for all items
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + DATA_TYPE;

        /**
         * Sort order
         */
        public static final String DEFAULT_SORT_ORDER = "UPPER(name) ASC";

        /**
         * Column config
         */
        public static final String NAME = "name";
        /**
         * "rebateId" is camelCase, unlike the snake_case columns elsewhere, and must be used
         * exactly as written.
         */
        public static final String REBATE_ID = "rebateId";
        public static final String LOGO_URL = "logo_url";
        public static final String LAST_MODIFIED = "last_modified";
    }

    /**
     * Describes the myrebates table in myrebates.db, whose _id is INTEGER PRIMARY KEY
     * AUTOINCREMENT.
     */
    public static final class MyRebates implements BaseColumns
    {
        private MyRebates()
        {

        }

        /**
         * MIME subtype for my rebates
         */
        private static final String DATA_TYPE = "vnd.calmemex.myrebate";

        /**
         * Content URI for the my rebates table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/myrebates");

        /**
         * MIME type for each item
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + DATA_TYPE;

        /**
         * MIME type for all items
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + DATA_TYPE;

        /**
         * Sort order
         */
        public static final String DEFAULT_SORT_ORDER = "subm_date ASC";

        /**
         * Column config
         */
        public static final String PROMO_CODE = "promo_code";
        /**
         * All of these are TEXT columns in myrebates. Only last_modified is DATE.
         */
        public static final String PROMO_NAME = "promo_name";
        public static final String TRACKING_NUMBER = "tracking_number";
        /**
         * The constant name drops the "m" that the column "subm_type" has; SUB_DATE and SUB_STATUS
         * follow the same pattern.
         */
        public static final String SUB_TYPE = "subm_type";
        /**
         * subm_date is TEXT, so the default "subm_date ASC" order is a string comparison. It
         * matches date order only when dates are stored in a fixed-width, year-first form.
         */
        public static final String SUB_DATE = "subm_date";
        public static final String SUB_STATUS = "subm_status";
        public static final String INVALID_REASONS = "invalid_reasons";
        public static final String VALID = "valid";
        public static final String NAME_FIRST = "name_first";
        public static final String NAME_LAST = "name_last";
        public static final String ADD1 = "add1";
        public static final String ADD2 = "add2";
        public static final String CITY = "city";
        public static final String STATE = "state";
        public static final String ZIP = "zip";
        public static final String COUNTRY = "country";
        public static final String PHONE = "phone";
        public static final String REWARD_TYPE = "reward_type";
        /**
         * The column is "reward_descr", not "reward_desc".
         */
        public static final String REWARD_DESC = "reward_descr";
        public static final String CHECK_NUM = "check_num";
        /**
         * The check amount is TEXT, so sums or numeric comparisons need a cast.
         */
        public static final String CHECK_AMT = "check_amt";
        public static final String CHECK_DATE_ISSUED = "check_date_issued";
        public static final String CHECK_DATE_CLEARED = "check_date_cleared";
        public static final String CHECK_DATE_RETURNED = "check_date_returned";
        public static final String CHECK_DATE_STOPPED = "check_date_stopped";
        public static final String LAST_MODIFIED = "last_modified";
    }

    /**
     * Describes the mycards table, which is stored alongside myrebates in myrebates.db.
     */
    public static final class MyCards implements BaseColumns
    {
        private MyCards()
        {

        }

        /**
         * MIME subtype for my cards
         */
        private static final String DATA_TYPE = "vnd.calmemex.mycard";

        /**
         * Content URI for the my cards table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/mycards");

        /**
         * MIME type for each item
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + DATA_TYPE;

        /**
         * MIME type for all items
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + DATA_TYPE;

        /**
         * Sort order
         */
        public static final String DEFAULT_SORT_ORDER = "date_create ASC";

        /**
         * Column config
         */
        public static final String CARD_HOLDER = "card_holder";
        public static final String TRACKING_NUMBER = "tracking_number";
        /**
         * balance is stored as TEXT.
         */
        public static final String BALANCE = "balance";
        /**
         * The column is "date_create", the same name that DEFAULT_SORT_ORDER sorts on.
         */
        public static final String DATE_CREATED = "date_create";
        public static final String LAST_MODIFIED = "last_modified";
    }
}
