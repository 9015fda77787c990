package es.fenralio.schoolmates;

public final class UrlUtils {

    public static String buildUrl(String baseUrl, String imageUrl) {
        if (baseUrl == null || baseUrl.isEmpty()) {
            return "";
        }
        if (imageUrl == null || imageUrl.isEmpty()) {
            return "";
        }
        return "http://" + baseUrl + "/" + imageUrl;
    }
}
