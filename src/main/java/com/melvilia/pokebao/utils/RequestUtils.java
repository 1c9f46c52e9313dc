/*
 * Gathers the names the client uses to talk to its server: request envelope keys, action values,
 * payload field keys, endpoint URL builders and groups of key names by kind of call, plus a helper
 * that shows an error toast. Every endpoint URL is a base address followed by a fixed
 * /pokebao/restapi path. The base address and the handle domain come from JVM system properties
 * with built-in defaults. The base address is read once when the class loads, while
 * getHandleDomain reads its property on each call. The nested interfaces only hold string
 * constants for callers to use when building requests or reading replies.
 */
package com.melvilia.pokebao.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.melvilia.pokebao.R;

public class RequestUtils {

    /**
     * Top-level envelope keys: the token, the action name under REQUEST and the payload under
     * DATA.
     */
    public static String TOKEN = "token";
    public static String REQUEST = "request"; //动作
    public static String DATA = "data";  //数据封装对象

    public static String REQUEST_VALUE_VERIFY_PHONE = "verifymobile"; //REQUEST字段的动作,验证手机号码
    public static String REQUEST_VALUE_LOGIN = "login"; //REQUEST字段的动作,登陆账号
    public static String REQUEST_VALUE_FEEDBACK = "feedback"; //反馈
    public static String KEY_FEEDBACK_MOBILE = "mobile";

    /**
     * Keys of individual payload fields.
     */
    public static String REQUEST_PHONE_FIELD = "phoneNumber"; //手机号码的Key
    public static String REQUEST_CAPTCHA_FIELD = "captcha"; //校验码的KEY
    public static String REQUEST_APITOKEN_FILED = "apiToken";
    public static String REQUEST_CARNUMBER_FILED = "carNumber";
    public static String REQUEST_CHARGEFEE_FILED = "total_fee";
    public static String REQUEST_PARKINGLOTID = "parkingLotId";
    public static String REQUEST_ISPRIVATELOCKID = "isPrivateLock";
    /**
     * Read once at class initialisation, so changing pokebao.server afterwards does not change any
     * URL built here.
     */
    private static  final String POKEBAO_SERVER = System.getProperty("pokebao.server", "http://203.0.113.10");

    public static String getHandleDomain(){
        // Reads the property on every call, unlike the server base.
        return System.getProperty("pokebao.handle", "http://handle.example");
    }

    public static String getRequestToken() {
        return "YOUR_REQUEST_TOKEN";
    }

    public static String getSmsVeriyUrl(){
        return POKEBAO_SERVER + "/pokebao/restapi/verify";
    }

    public static String getLoginUrl(){
        return POKEBAO_SERVER + "/pokebao/restapi/login";
    }

    public static String getSaveCarInfoUrl(){
        return POKEBAO_SERVER + "/pokebao/restapi/save_car_number";
    }

    public static String getBalanceUrl(){
        return POKEBAO_SERVER + "/pokebao/restapi/balance";
    }

    public static String getUserCenterInfoUrl(){
        return POKEBAO_SERVER + "/pokebao/restapi/usercenter";
    }

    public static String getAliPayOrderUrl(){
        return POKEBAO_SERVER + "/pokebao/restapi/signAlipayOrder";
    }

    public static String getWxPayOrderUrl(){
        return POKEBAO_SERVER + "/pokebao/restapi/signWeChatPayOrder";
    }

    /**
     * 构造获取地址查询车锁ID的URL
     */
    public static String getParkingIdByPosition(){
        return POKEBAO_SERVER + "/pokebao/restapi/bluetoothPls";
    }

    /**
     * 构造申请车锁密码的URL
     */
    public static String getApplyKeyUrl(){
        return POKEBAO_SERVER + "/pokebao/restapi/applyKey";
    }

    /**
     * 添加出租车位信息
     */
    public static String getAddRentUrl(){
        return POKEBAO_SERVER + "/pokebao/restapi/privateParkingSpace";
    }

    public static String getMySpecificParkings(){
        return POKEBAO_SERVER + "/pokebao/restapi/myParkingSpaces";
    }

    public static String getMyOrders(){
        return POKEBAO_SERVER + "/pokebao/restapi/myOrders";
    }
    public static String getMandateParkingSpace(){
        return POKEBAO_SERVER + "/pokebao/restapi/mandateParkingSpace";
    }

    public static String getCancelMandateParkingSpace(){
        return POKEBAO_SERVER + "/pokebao/restapi/unMandateParkingSpace";
    }

    public static String getSearchPlaces(){
        return POKEBAO_SERVER + "/pokebao/restapi/searchPlace";

    }

    public static String getSearchSP(){
        return POKEBAO_SERVER + "/pokebao/restapi/searchParkingSpace";
    }

    public static String getReserverLocks(){
        return POKEBAO_SERVER + "/pokebao/restapi/bookParkingSpace";
    }

    public static String getUpdateAppUrl() { return POKEBAO_SERVER + "/pokebao/restapi/checkupdate";}

    /**
     * Same path as getAddRentUrl.
     */
    public static String getDeleteLockUrl(){return POKEBAO_SERVER + "/pokebao/restapi/privateParkingSpace";}

    public static String getStartFeeUrl() { return  POKEBAO_SERVER + "/pokebao/restapi/feeCountStart";}

    public static String getStopFeeUrl() { return POKEBAO_SERVER + "/pokebao/restapi/feeCountStop"; }

    public static String getConfirmOrderUrl() { return POKEBAO_SERVER + "/pokebao/restapi/settleOrder"; }

    public static String getOrderDetails(String id) {
        // Returns null for a null, empty or blank id; otherwise appends the trimmed id as a path
        // segment, e.g. " 42 " gives base + "/pokebao/restapi/parkingOrder/42".
        return !TextUtils.isEmpty(id)
                && !id.trim().isEmpty() ? POKEBAO_SERVER
                + "/pokebao/restapi/parkingOrder" + "/" + id.trim() :
                null;
    }

    /**
     * Key names for order details; several repeat the values in Request_Server_Projection and
     * Request_MyOrderList.
     */
    public interface Request_OrderDetails{
        String ORDER_ID = "orderId";
        String PARKING_TYPE = "parkingType";
        String FEE_COUNTSTART = "feeCountStartTime";
        String FEE_COUNTSTOP = "feeCountStopTime";
        String RESULT = "result";
        String CREATE_TIME = "createTime";
        String TRANS_STATUS = "transStatus";
        String TRANS_AMOUNT = "transAmount";
        String REFUN_STATUS = "refundStatus";
        String PARKING_LOCKLOT = "parkingLot";
        String ENTRANCE_KEY = "entranceKey";
        String EXIT_EKY = "exitKey";
        String PARKING_LOCKKEY = "parkingLockKey";
    }

    /**
     * Shared result, message and data keys, plus account, lock key and fee keys.
     */
    public interface Request_Server_Projection{
        String RESULT = "result";
        String MESSAGE = "message";
        String DATA = "data";
        String REMAIN = "money";
        String COUPONS = "coupons";
        String ORDERS = "orders";
        String CARNUM = "carNumberPlate";
        String APITOKEN = "apiToken";
        String ENTERKEY = "entranceKeyId";
        String EXITKEY = "exitKeyId";
        String ENTERLOCKID = "entranceSignoLockId";
        String EXITLOCKID = "exitSignoLockId";
        String FEE_COUNTSTART = "feeCountStartTime";
        String FEE_COUNTSTOP = "feeCountStopTime";
        String CHARGE_STANDARD = "chargingStandard";
        String ORDER_ID = "orderId";
    }

    public interface Request_UserInfos{
        String REQUEST_SID = "id";
        String REQUEST_MOBILE = "mobile";
        String REQUEST_NICKNAME = "nickname";
        String REQUEST_CARNUMBER = "carNumber";
        String REQUEST_SEX = "gender";
        String REQUEST_REMAINING = "money";
        String REQUEST_EMAILS = "email";
        String REQUEST_COUPONS = "coupons";
        String REQUEST_ORDERS = "orders";
    }

    public interface Request_ReserveLocks{
        /**
         * Same key string as Request_MandateParkings.SERVERID.
         */
        String REQUEST_PLOCKSID = "ppSpace.id";
        String REQUEST_TIMEBEGIN = "bookBegin";
        String REQUEST_TIMELEN = "bookLength";
    }

    public interface Request_SearchPlaces{
        String REQUEST_LNG = "centerLng";
        String REQUEST_LAT = "centerLat";
        String REQUEST_RADIUS = "searchRadius";
    }

    public interface Request_MandateParkings{
        String SERVERID = "ppSpace.id";
        String MANDATEPRICE = "ppsMandatePrice";
        String MANDATELEN = "mandateLength";
        String MANDATETIME = "mandatetime";
    }

    public interface Request_AddRentParams{
        String SERVERID = "id";
        String ADDRESS = "place.address";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
        String STAT = "stat";
        String PARKINGCARLOC = "parkingSpaceId";
        String PARKINGLOCKID = "parkingLockId";
        String USERPSW = "usrpsw";
        String SYSPSW = "syspsw";
    }

    /**
     * Keys for the owned, mandated, rented and reserved parking entries in one group.
     */
    public interface Request_MyRelatedParkings{
        String SERVERID = "id";
        String ADDRESS = "address";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
        String STAT = "stat";
        String PARKINGCARLOC = "parkingSpaceId";
        String PARKINGLOCKID = "parkingLockId";
        String USERPSW = "usrpsw";
        String SYSPSW = "syspsw";

        String ORDER_ID = "orderId";
        String LESSORNAME = "lessorName";
        String LESSORCONTACT = "lessorContacts";
        String MANDATEPRICE = "mandatePrice";
        String MANDATEBEGIN = "mandateBegin";
        String MANDATELENGTH = "mandateLength";

        String LESSEENAME = "lesseeName";
        String LESSEECONTACT = "lesseeContacts";
        String LESSEECARNUMBER = "lesseeCarNumber";
        String RENTPRICE = "mandatePrice";  // unified to mandate-price
        String RENTBEGIN = "bookBegin";
        String RENTLENGTH = "bookLength";

        /**
         * Reserved entries reuse the mandatePrice, bookBegin and bookLength keys, so RENT and
         * RESERVED names point at the same fields.
         */
        String RESERVEDPRICE = "mandatePrice";
        String RESERVEDBEGIN = "bookBegin";
        String RESERVEDLENGTH = "bookLength";

        String PLACEOBJ = "place";
    }

    public interface Request_MyOrderList{
        String SERVER_ID = "id";
        String ORDER_ID = "orderId";
        String ADDRESS = "address";
        String PARKING_TYPE = "parkingType";
        String BOOKLENGTH = "bookLength";
        String CREATE_TIME = "createTime";
        String TRANS_AMOUNT = "transAmount";
        String TRANS_STATUS = "transStatus";
        String REFUN_STATUS = "refundStatus";
    }

    /**
     * Chooses the toast text: a negative code with a message shows the message as is; codes 14, 15
     * and 19 map to fixed string resources; any other case shows msg, or a fallback resource when
     * msg is empty. E.g. (-1, "x") gives "x", (-1, "") gives the fallback, and (14, "x") gives the
     * resource text and ignores msg.
     */
    public static void errorHandle(Context context, int code, String msg){
        String text = null;
        // <0 表示后台返回内容
        if (code < 0 && !TextUtils.isEmpty(msg)){
            text = msg;
        }else {
            switch (code){
                case 14:    //余额不足
                    text = context.getString(R.string.fee_not_enough);
                    break;
                case 15:    //当前已经有一辆车，不能预定其它了
                    text = context.getString(R.string.only_one);
                    break;
                case 19:
                    text = context.getString(R.string.no_space);
                    break;
                default:
                    if (TextUtils.isEmpty(msg)) {
                        text = context.getString(R.string.verify_key_error);
                    } else {
                        text = msg;
                    }
                    break;
            }
        }
        // Toast.makeText needs a thread with a Looper, normally the UI thread, so callers must
        // invoke this from there.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }



}
