/*
 * Builds every back-end endpoint by appending a path to HOST, so changing HOST moves all requests
 * at once; HttpUtils posts form fields to these addresses.
 */
package http;

/**
 * 服务器接口. HOST is the setting that points them at the back end (this machine).
 */
public class Urls {
    /**
     * Ends with a slash because each path below is appended without one.
     */
    public static final String HOST = "http://127.0.0.1:8080/";
    public static final String login = HOST + "login";
    public static final String getUserInfo = HOST + "getUserInfo";
    public static final String getMyOrderCount = HOST + "getMyOrderCount";
    /**
     * Path names must match the back end exactly, so they are kept as they are.
     */
    public static final String getmMyOrderStatus = HOST + "getmMyOrderStatus";
    public static final String getAllVehicke = HOST + "getAllVehicke";
    public static final String queryElectricFence = HOST + "queryElectricFence";
    public static final String transforVehicleId = HOST + "transforVehicleId";
    public static final String getVehicleId = HOST + "getVehicleId";
    public static final String updateVehicle = HOST + "updateVehicle";
    public static final String addOrder = HOST + "addOrder";
    public static final String getMyMinuteOrder = HOST + "getMyMinuteOrder";
    public static final String getElectronicFence = HOST + "getElectronicFence";
    public static final String electricVehicleCost = HOST + "electricVehicleCost";
    public static final String repairVehicle = HOST + "repairVehicle";
    public static final String userGuide = HOST + "userGuide";
    public static final String aboutUs = HOST + "aboutUs";
    public static final String Usehelp = HOST + "Usehelp";
}
