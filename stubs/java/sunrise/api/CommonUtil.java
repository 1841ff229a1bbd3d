// Stand-in for the Sunrise reader's closed SDK (it can't be had here): the service keys are only kept.
package sunrise.api;

public class CommonUtil {
    private static CommonUtil instance;
    private String key;
    private String appKey;
    private String appSecret;

    public static synchronized CommonUtil getInstance() {
        if (instance == null) {
            instance = new CommonUtil();
        }
        return instance;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }
}
