/*
 * Defines the shared vocabulary for the app's content provider data: the authority and root
 * content URI, column-name constants for the order, user, lessee, lessor and car-lock tables, call
 * method names, status codes and a label formatter. Each nested Info class derives its table URI
 * from the root URI and builds a projection array from its column interface, but only inside its
 * init(). Until init() runs, that class's CONTENT_URI and PROJECTIONS are null, so init must be
 * called before either is read.
 */
package com.melvilia.pokebao.db;

import android.net.Uri;

public class PokebaoContracts {
    
    public static final String PARAMETER_LIMIT = "limit";

    public static final String ORDERLIST_FILTERTYPE = "filter_type";
    
    public static final String AUTHORITY = "com.melvilia.pokebao";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    
    /**
     * The stored strings differ from the constant names (TRANS_CLOSED holds TRADE_CLOSED, for
     * example), so compare against the constant, not a spelling built from its name.
     */
    public interface OrderList_TransType {
        String TRANS_WAIT_BUYER_PAY = "WAIT_BUYER_PAY";
        String TRANS_CLOSED = "TRADE_CLOSED";
        String TRANS_SUCCESS = "TRADE_SUCCESS";
        String TRANS_FINISHED = "TRADE_FINISHED";
    }
    
    /**
     * Maps a car-lock state code from STAT_CARLOCKS to a fixed display label. The switch tests the
     * lock constants even though the parameter is named transStat. Any code outside 0 to 3, such
     * as -1 or 4, falls through to the default label.
     */
    public static String formatStat(int transStat) {
        String ret;
        switch(transStat) {
        case STAT_CARLOCKS.IDLE:
            ret = "未托管";
            break;
        case STAT_CARLOCKS.MANDATE:
            ret = "已托管";
            break;
        case STAT_CARLOCKS.RESERVED:
            ret = "已预订";
            break;
        case STAT_CARLOCKS.RENT:
            ret = "已出租";
            break;
        default:
            ret = "未知";
        }
        return ret;
    }
    
    public interface OrderList_ParkingType {
        String PRIVATE_TYPE = "TYPE_PRIVATE";
        String PUBLIC_TYPE = "TYP_PUBLIC";
    }
    
    public interface COLUMNS_ORDERLIST {
        String ID = "_id";
        String SERVERID = "server_id";
        String PARKING_TYPE = "parkingType";
        String ORDER_ID = "order_id";
        String TRANS_STATUS = "transStatus";
        String TRANS_AMOUNT = "transAmount";
        String REFUN_STATUS = "refundStatus";
        String CREATE_TIME = "createTime";
        String LOCATION = "location";
        String BOOKLENGTH = "bookLength";
        String ADDRESS = "address";
    }
    
    public interface COLUMNS_USERINFO {
        String ID = "_id";
        String SERVER_ID = "server_id";
        String PHONE = "phone";
        String CARNUM = "carnum";
        String REMAINS = "remains";
        String NAME = "name";
        String SEX = "sex";
        String CREDITCARD = "credit_card";
        String VOUCHER = "voucher";
        String ORDERCOUNT = "order_count";
    }
    
    public interface METHOD {
        String REFRESH_USERINFO = "refresh_userinfo";
        String REFRESH_ORDERS = "refreshOrders";
        String REFRESH_PARKINGLOCKS = "refresh_parkinglocks";
        String RESET_DATABASE = "reset_database";
    }

    public interface COLUMNS_LESSEEINFO {
        String ID = "_id";
        String REF_ID = "ref_id";
        String LESSOR_NAME = "lessor_name";
        String LESSOR_CONTACT = "lessor_contact";
        String RESERVERED_BEGIN = "reserve_begin";
        String RESERVED_LENGTH = "reserve_length";
        String RESERVED_PRICE = "reserve_price";
    }

    public interface COLUMNS_LESSORINFO {
        String ID = "_id";
        String REF_ID = "ref_id";
        String LESSEE_NAME = "lessee_name";
        String LESSEE_CARNUMBER = "lessee_carnumber";
        String LESSEE_CONTACT = "lessee_contact";
        String RENT_BEGIN = "rent_begin";
        String RENT_LEN = "rent_length";
        String RENT_PRICE = "rent_price";
    }

    public interface COLUMNS_CARLOCKS {
        String ID = "_id";
        String ADDRESS = "address";
        String COORDINATE = "coordinate";
        String LOCKID = "lockid";
        String POSITIONID = "posid";
        String USRPSW = "usrpsw";
        String SYSPSW = "syspsw";
        String SERVERID = "serverid";
        String STAT = "stat";
        String MANDATE_BEGIN = "mandate_begin";
        String MANDATE_LEN = "mandate_length";
        String MANDATE_PRICE = "mandate_price";
        String ORDER_ID = "order_id";
    }

    /**
     * Each value must stay unique, because formatStat uses these constants as switch case labels
     * and a duplicate would stop it compiling.
     */
    public interface STAT_CARLOCKS {
        int IDLE = 0;
        int RESERVED = 1;
        int MANDATE = 2;
        int RENT = 3;
    }

    /**
     * The URI and projection are mutable statics set only by init(). Calling init() again replaces
     * them with an equal URI and a fresh array.
     */
    public static class CarLocksInfo {
        public static Uri CONTENT_URI;
        public static String[] PROJECTIONS;
        public static void init() {
            CONTENT_URI = Uri.parse(PokebaoContracts.CONTENT_URI + "/rentparkings");
            // A cursor queried with this projection has its columns at these positions, so _id is
            // index 0 and order_id is index 12. Inserting a column here shifts every later index.
            PROJECTIONS = new String[] {
                    COLUMNS_CARLOCKS.ID,
                    COLUMNS_CARLOCKS.ADDRESS,
                    COLUMNS_CARLOCKS.COORDINATE,
                    COLUMNS_CARLOCKS.LOCKID,
                    COLUMNS_CARLOCKS.POSITIONID,
                    COLUMNS_CARLOCKS.USRPSW,
                    COLUMNS_CARLOCKS.SYSPSW,
                    COLUMNS_CARLOCKS.SERVERID,
                    COLUMNS_CARLOCKS.STAT,
                    COLUMNS_CARLOCKS.MANDATE_BEGIN,
                    COLUMNS_CARLOCKS.MANDATE_LEN,
                    COLUMNS_CARLOCKS.MANDATE_PRICE,
                    COLUMNS_CARLOCKS.ORDER_ID
            };
        }
    }

    /**
     * Same pattern for the lesseeinfo path: both fields stay null until init() builds the URI and
     * the seven-column projection.
     */
    public static class LesseeInfo {
        public static Uri CONTENT_URI;
        public static String[] PROJECTIONS;
        public static void init() {
            CONTENT_URI = Uri.parse(PokebaoContracts.CONTENT_URI + "/lesseeinfo");
            PROJECTIONS = new String[] {
                    COLUMNS_LESSEEINFO.ID,
                    COLUMNS_LESSEEINFO.REF_ID,
                    COLUMNS_LESSEEINFO.LESSOR_NAME,
                    COLUMNS_LESSEEINFO.LESSOR_CONTACT,
                    COLUMNS_LESSEEINFO.RESERVERED_BEGIN,
                    COLUMNS_LESSEEINFO.RESERVED_LENGTH,
                    COLUMNS_LESSEEINFO.RESERVED_PRICE
            };
        }
    }

    /**
     * Same pattern for the lessorinfo path, with an eight-column projection that is set only by
     * init().
     */
    public static class LessorInfo {
        public static Uri CONTENT_URI;
        public static String [] PROJECTIONS;
        public static void init() {
            CONTENT_URI = Uri.parse(PokebaoContracts.CONTENT_URI + "/lessorinfo");
            PROJECTIONS = new String[] {
                    COLUMNS_LESSORINFO.ID,
                    COLUMNS_LESSORINFO.REF_ID,
                    COLUMNS_LESSORINFO.LESSEE_NAME,
                    COLUMNS_LESSORINFO.LESSEE_CARNUMBER,
                    COLUMNS_LESSORINFO.LESSEE_CONTACT,
                    COLUMNS_LESSORINFO.RENT_BEGIN,
                    COLUMNS_LESSORINFO.RENT_LEN,
                    COLUMNS_LESSORINFO.RENT_PRICE
            };
        }
    }

    /**
     * Same pattern for the userinfos path; its projection lists all ten user columns in interface
     * order, with _id first.
     */
    public static class UserInfo {
        public static Uri CONTENT_URI;
        public static String[] PROJECTIONS;
        public static void init() {
            CONTENT_URI = Uri.parse(PokebaoContracts.CONTENT_URI + "/userinfos");
            PROJECTIONS = new String[] {
                    COLUMNS_USERINFO.ID,
                    COLUMNS_USERINFO.SERVER_ID,
                    COLUMNS_USERINFO.PHONE,
                    COLUMNS_USERINFO.CARNUM,
                    COLUMNS_USERINFO.REMAINS,
                    COLUMNS_USERINFO.NAME,
                    COLUMNS_USERINFO.SEX,
                    COLUMNS_USERINFO.CREDITCARD,
                    COLUMNS_USERINFO.VOUCHER,
                    COLUMNS_USERINFO.ORDERCOUNT
            };
        }
    }

    /**
     * Same pattern for the orderlist path, with both fields set only by init().
     */
    public static class OrderListInfo {
        public static Uri CONTENT_URI;
        public static String[] PROJECTIONS;
        public static void init() {
            CONTENT_URI = Uri.parse(PokebaoContracts.CONTENT_URI + "/orderlist");
            // Unlike the column interface order, address comes second here. In a cursor using this
            // projection, address is index 1, server_id is index 2 and bookLength is index 10.
            PROJECTIONS = new String[] {
                    COLUMNS_ORDERLIST.ID,
                    COLUMNS_ORDERLIST.ADDRESS,
                    COLUMNS_ORDERLIST.SERVERID,                    
                    COLUMNS_ORDERLIST.PARKING_TYPE,
                    COLUMNS_ORDERLIST.ORDER_ID,
                    COLUMNS_ORDERLIST.TRANS_STATUS,
                    COLUMNS_ORDERLIST.TRANS_AMOUNT,
                    COLUMNS_ORDERLIST.REFUN_STATUS,
                    COLUMNS_ORDERLIST.CREATE_TIME,
                    COLUMNS_ORDERLIST.LOCATION,
                    COLUMNS_ORDERLIST.BOOKLENGTH
            };
        }
    }
    
    public enum SEARCH_TYPE {
        ALL, UNPAY,
        PAID;
    };
}
