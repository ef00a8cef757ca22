/*
 * Builds signed request URLs for a point-service HTTP API and reads values out of its XML replies.
 * Each URL method joins its query parameters in a fixed order, appends a signing key string, and
 * hashes that text with md5 (MS932 bytes, lowercase hex) to make the trailing signing parameter.
 * The signed text uses raw values, while the sent query may percent-encode selected free-text
 * values in Windows-31J, so both builders must list the same parameters in the same order.
 * updMember first makes a blocking GET to learn which custom attribute number holds the device
 * token, and searchXmlTag extracts the text of the first matching element from a response body.
 */
package jp.synevia;

import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds signed request URLs for the point service API and parses its XML responses.
 */
public class ServerUtils {

    /**
     * Sends regId as a form-encoded POST body to endpoint and throws IOException for any status
     * other than 200; a malformed endpoint surfaces as IllegalArgumentException rather than
     * IOException. The value is appended without URL encoding, so a regId containing '&' or '='
     * would split into extra form fields.
     */
    private static void post(String endpoint, String regId)
            throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append("regId").append("=").append(regId);

        // constructs the POST body using the parameters
        String body = bodyBuilder.toString();
        Log.v("TEST", "Posting '" + body + "' to " + url);
        // The byte count, not the character count, sets the fixed streaming length, so the
        // Content-Length header matches exactly the bytes written below.
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");

            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();

            // handle the response
            int status = conn.getResponseCode();
            if (status != 200) {
              throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }



    /**
     * Returns the getAppID URL for a member id carried as customAttribute100. The hash covers the
     * raw id, while the sent query carries it percent-encoded, so for id "a b" the signed text
     * contains "a b" but the URL contains "a%20b".
     */
    public static String getAppId(String netShopMemberId){

        StringBuilder params = new StringBuilder();
        params.append("tenantCd=10004");
        params.append("&shopCd=9999");
        params.append("&" + "customAttribute100" +"=").append(netShopMemberId);

        // append mutates params in place, so after this call params ends with the key; for id abc
        // the hashed text is tenantCd=10004&shopCd=9999&customAttribute100=abcSIGNING_KEY.
        String md5 = md5(params.append("SIGNING_KEY").toString());

        StringBuilder paramsSend = new StringBuilder();
        paramsSend.append("tenantCd=10004");
        paramsSend.append("&shopCd=9999");
        try {
            // URLEncoder produces form encoding where a space becomes '+'; replacing '+' with %20
            // yields query-style escaping. A literal '+' in the input is already escaped to %2B by
            // the encoder, so only spaces are affected by the replace.
            paramsSend.append("&" + "customAttribute100" +"=").append(URLEncoder.encode(netShopMemberId, "Windows-31j").replace("+","%20"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        paramsSend.append("&signing=");
        paramsSend.append(md5);

        Log.d("GetAppID query",paramsSend.toString());


        return "https://api.point-service.jp/cpapi/getAppID" + "?"+paramsSend.toString();
    }



    /**
     * Returns the insMember URL. The email argument is sent under the password parameter name; it
     * and customAttribute100 are signed raw but sent Windows-31J encoded with %20 for spaces,
     * while tenantCd, shopCd and netShopMemberId are signed and sent unchanged. Both builders keep
     * the order tenantCd, password, customAttribute100, shopCd, netShopMemberId.
     */
    public static String insMember(String netShopMemberId, String email,String customAttribute100){

        StringBuilder params = new StringBuilder();
        params.append("tenantCd=10004");
        params.append("&password=").append(email);

        params.append("&customAttribute100=").append(customAttribute100);

        params.append("&shopCd=9999");
        params.append("&netShopMemberId=").append(netShopMemberId);

        String md5 = md5(params.append("SIGNING_KEY").toString());

        StringBuilder paramsSend = new StringBuilder();
        paramsSend.append("tenantCd=10004");

        try {
            paramsSend.append("&password=").append(URLEncoder.encode(email, "Windows-31j").replace("+","%20"));
            paramsSend.append("&" + "customAttribute100" +"=").append(URLEncoder.encode(customAttribute100, "Windows-31j").replace("+","%20"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        paramsSend.append("&shopCd=9999");
        paramsSend.append("&netShopMemberId=").append(netShopMemberId);
        paramsSend.append("&signing=");
        paramsSend.append(md5);


        return "https://api.point-service.jp/cpapi/insMember" + "?"+paramsSend.toString();


    }

    /**
     * Returns the updMember URL that stores deviceToken in the custom attribute whose number the
     * brand server reports; for attributeNo 5 the query gains customAttribute5=<token>. Returns
     * null when that lookup gives null or an empty string, and lets its RuntimeException
     * propagate. One builder serves both signing and sending, so no value here is percent-encoded.
     */
    public static String updMember(String memberId, String deviceToken) {

        StringBuilder params = new StringBuilder();
        params.append("tenantCd=10004");
        params.append("&shopCd=9999");
        params.append("&netShopMemberId=").append(memberId);
        // This is a synchronous network call, and Android rejects network I/O on the main thread,
        // so updMember has to be called from a background thread.
        String brandAppDeviceTokenCustomAttributeNo = getBrandAppDeviceTokenCustomAttributeNo();
        if (brandAppDeviceTokenCustomAttributeNo == null || brandAppDeviceTokenCustomAttributeNo.isEmpty()) {
            return null;
        }
        params.append("&customAttribute" + brandAppDeviceTokenCustomAttributeNo + "=").append(deviceToken);
        // The hash input is the query so far plus the key; the signing parameter itself is added
        // only after hashing so it is not part of what is signed.
        String md5 = md5(params.toString() + "SIGNING_KEY");
        
        params.append("&signing=");
        params.append(md5);

        Log.d("updMember query",params.toString());

        return "https://api.point-service.jp/cpapi/updMember" + "?"+params.toString();

    }

    /**
     * Issues a GET with fixed query values and reads the attributeNo field from the JSON body. A
     * status of 400 or above, or an absent or JSON-null attributeNo, gives null; any exception,
     * including a body that is not JSON, becomes a RuntimeException with only a fixed message.
     */
    private static String getBrandAppDeviceTokenCustomAttributeNo() {
        HttpClient client = new DefaultHttpClient();
        try {
            final String url = String.format("%s?t=%s&brandId=%s&deviceTokenId=%s",
                    "https://brand-server.example/myPoint/brand/getBrandAppDeviceTokenCustomAttributeNo",
                    "YOUR_ACCESS_KEY",
                    "20",
                    "1");
            HttpGet get = new HttpGet();
            get.setURI(new URI(url));
            HttpResponse httpResponse = client.execute(get);
            if (httpResponse.getStatusLine().getStatusCode() < 400) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                httpResponse.getEntity().writeTo(os);
                // ByteArrayOutputStream.toString decodes the body with the platform default
                // charset.
                JSONObject result = new JSONObject(os.toString());
                if (!result.isNull("attributeNo")) {
                    return result.getString("attributeNo");
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException("attributeNo download error");
        } finally {
            // Shutting down the connection manager closes this one-off client's connections on
            // every path, including both returns and the thrown exception.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Returns the delMember URL with delMember=1. leaveReasonId is an int, so Uri.encode leaves
     * its digits unchanged; leaveRemarks is signed raw but sent Windows-31J form-encoded, where,
     * unlike getAppId, a space stays '+'. A null leaveRemarks appears as the text null in both
     * strings, since StringBuilder.append and String.valueOf both render null that way.
     */
    public static String withdrawMembership(String memberId, final int leaveReasonId, final String leaveRemarks) {
        StringBuilder params = new StringBuilder();
        params.append("tenantCd=10004");
        params.append("&shopCd=9999");
        params.append("&netShopMemberId=").append(memberId);
        params.append("&delMember=").append("1");
        params.append("&leaveReasonId=").append(Uri.encode(String.valueOf(leaveReasonId)));
        params.append("&leaveRemarks=").append(leaveRemarks);
        String md5 = md5(params.toString() + "SIGNING_KEY");

        StringBuilder paramsSend = new StringBuilder();
        paramsSend.append("tenantCd=10004");
        paramsSend.append("&shopCd=9999");
        paramsSend.append("&netShopMemberId=").append(memberId);
        paramsSend.append("&delMember=").append("1");
        paramsSend.append("&leaveReasonId=").append(Uri.encode(String.valueOf(leaveReasonId)));
        try {
            paramsSend.append("&leaveRemarks=").append(URLEncoder.encode(String.valueOf(leaveRemarks), "Windows-31J"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        paramsSend.append("&signing=");
        paramsSend.append(md5);

        Log.d("updMember query",paramsSend.toString());

        return "https://api.point-service.jp/cpapi/delMember" + "?"+paramsSend.toString();

    }

    /**
     * Returns a getGrantPointByDetail URL describing one detail line for itemCd, with all totals,
     * prices and tax fixed at 0 and quantity 1. The sent query repeats the signed parameters
     * exactly, so memberId and itemCd go out unencoded and must already be URL-safe.
     */
    public static String getGrantPointByDetailUrl(String memberId, String itemCd) {

        StringBuilder params = new StringBuilder();
        params.append("tenantCd=10004");
        params.append("&shopCd=9999");
        params.append("&memberId=").append(memberId);
        params.append("&amountTotalInTax=").append(0);
        params.append("&amountTotalNoTax=").append(0);
        params.append("&detailNum=").append(1);
        params.append("&ItemCd1=").append(itemCd);
        params.append("&unitPrice1=").append(0);
        params.append("&salesUnitPrice1=").append(0);
        params.append("&salesNum1=").append(1);
        params.append("&tax1=").append(0);

        String md5 = md5(params.toString() + "SIGNING_KEY");

        StringBuilder encParams = new StringBuilder();
        encParams.append("tenantCd=10004");
        encParams.append("&shopCd=9999");
        encParams.append("&memberId=").append(memberId);
        encParams.append("&amountTotalInTax=").append(0);
        encParams.append("&amountTotalNoTax=").append(0);
        encParams.append("&detailNum=").append(1);
        encParams.append("&ItemCd1=").append(itemCd);
        encParams.append("&unitPrice1=").append(0);
        encParams.append("&salesUnitPrice1=").append(0);
        encParams.append("&salesNum1=").append(1);
        encParams.append("&tax1=").append(0);
        encParams.append("&signing=");
        encParams.append(md5);

        Log.d("来店ポイント（購入ポイント付与） updMember query",encParams.toString());

        return "https://api.point-service.jp/cpapi/getGrantPointByDetail" + "?"+encParams.toString();

    }

    /**
     * Returns the getSlipNo URL; its only parameters are the fixed tenantCd and shopCd, so the
     * signing value is identical on every call.
     */
    public static String getSlipNoUrl() {


        StringBuilder params = new StringBuilder();
        params.append("tenantCd=10004");
        params.append("&shopCd=9999");


        String md5 = md5(params.toString() + "SIGNING_KEY");


        StringBuilder paramsSend = new StringBuilder();
        paramsSend.append("tenantCd=10004");
        paramsSend.append("&shopCd=9999");


        paramsSend.append("&signing=");
        paramsSend.append(md5);

        Log.d("伝票番号取得 getSlipNo query",paramsSend.toString());

        return "https://api.point-service.jp/cpapi/getSlipNo" + "?"+paramsSend.toString();


    }

    /**
     * Returns the updPurchasePointByDetail URL for a single detail line. The posId argument is
     * sent as pointId, and itemCd fills both ItemCd1 and JanCd1; only ItemName1 is Windows-31J
     * encoded for sending, and every other value, including the point amounts given as strings,
     * goes out exactly as passed.
     */
    public static String updPurchasePointByDetailUrl(String memberId,String slipDate,String posNo,String posId,String baseGrantPoint,String specialGrantPoint,String itemCd,String itemName,String slipNo) {

        StringBuilder params = new StringBuilder();
        params.append("tenantCd=10004");
        params.append("&shopCd=9999");
        params.append("&memberId=").append(memberId);
        params.append("&slipDate=").append(slipDate);
        params.append("&posNo=").append(posNo);
        params.append("&slipNo=").append(slipNo);
        params.append("&pointId=").append(posId);
        params.append("&baseGrantPoint=").append(baseGrantPoint);
        params.append("&specialGrantPoint=").append(specialGrantPoint);
        params.append("&detailNum=").append(1);
        params.append("&ItemCd1=").append(itemCd);
        params.append("&JanCd1=").append(itemCd);
        params.append("&ItemName1=").append(itemName);
        params.append("&unitPrice1=").append(0);
        params.append("&salesUnitPrice1=").append(0);
        params.append("&salesNum1=").append(1);
        params.append("&tax1=").append(0);

        String md5 = md5(params.toString() + "SIGNING_KEY");

        StringBuilder encParams = new StringBuilder();
        encParams.append("tenantCd=10004");
        encParams.append("&shopCd=9999");
        encParams.append("&memberId=").append(memberId);
        encParams.append("&slipDate=").append(slipDate);
        encParams.append("&posNo=").append(posNo);
        encParams.append("&slipNo=").append(slipNo);
        encParams.append("&pointId=").append(posId);
        encParams.append("&baseGrantPoint=").append(baseGrantPoint);
        encParams.append("&specialGrantPoint=").append(specialGrantPoint);
        encParams.append("&detailNum=").append(1);
        encParams.append("&ItemCd1=").append(itemCd);
        encParams.append("&JanCd1=").append(itemCd);
        try {
            // String.valueOf renders a null itemName as the text null, matching what
            // StringBuilder.append put into the signed string.
            encParams.append("&ItemName1=").append(URLEncoder.encode(String.valueOf(itemName), "Windows-31J"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        encParams.append("&unitPrice1=").append(0);
        encParams.append("&salesUnitPrice1=").append(0);
        encParams.append("&salesNum1=").append(1);
        encParams.append("&tax1=").append(0);
        encParams.append("&signing=");
        encParams.append(md5);

        Log.d("来店ポイント（購入ポイント付与） updMember query",encParams.toString());

        return "https://api.point-service.jp/cpapi/updPurchasePointByDetail" + "?"+encParams.toString();

    }

    /**
     * Returns the fixGrantPoint URL for a member's slip. userCd is present with an empty value in
     * both the signed and the sent string, so both end with &userCd= before the signature is
     * added.
     */
    public static String fixGrantPointUrl(String memberId,String slipNo) {
        //paramsの編集
        StringBuilder params = new StringBuilder();
        params.append("tenantCd=10004");
        params.append("&shopCd=9999");
        params.append("&memberId=").append(memberId);
        params.append("&slipNo=").append(slipNo);
        params.append("&userCd=");

        //署名生成
        String md5 = md5(params.toString() + "SIGNING_KEY");

        //encParamsの編集
        StringBuilder encParams = new StringBuilder();
        encParams.append("tenantCd=10004");
        encParams.append("&shopCd=9999");
        encParams.append("&memberId=").append(memberId);
        encParams.append("&slipNo=").append(slipNo);
        encParams.append("&userCd=");

        encParams.append("&signing=");
        encParams.append(md5);

        Log.d("付与ポイント確定 fixGrantPoint query",encParams.toString());

        //BASE URLにencParamsを追加
        return "https://api.point-service.jp/cpapi/fixGrantPoint" + "?"+encParams.toString();

    }
   

    /**
     * Hashes str encoded as MS932 and returns the 16-byte digest as 32 lowercase hex characters.
     * Each byte is masked with 0xff so negative bytes map to 0–255, then padded to two digits:
     * byte 10 gives "a", padded to "0a", and byte -1 gives "ff". If MD5 is unavailable the result
     * is an empty string; a null str throws NullPointerException.
     */
    public static String md5(String str) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            try {
                md5.update(str.getBytes("MS932"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            byte[] bt = md5.digest();
            for (byte b : bt) {
                String s = Integer.toHexString(0xff & b);
                while (s.length() < 2) s = "0" + s;
                sb.append(s);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Returns the text of the first element whose tag name equals searchTag, or an empty string
     * when no such element exists or parsing fails. nextText only accepts an element holding text
     * alone, so a matching element with child elements also ends in the catch and yields the empty
     * string.
     */
    public static String searchXmlTag(String xml,String searchTag) {
        Log.d("parseXml", "Start");
        String tagValue = "";
        XmlPullParser xmlPullParser = Xml.newPullParser();
        //XMLセット
        try {
            xmlPullParser.setInput(new StringReader(xml));
        }catch (XmlPullParserException e){
            Log.d("parseXml", "Error");
        }
        //パース処理
        try{
            int event = xmlPullParser.getEventType();
            // The scan advances one parser event per pass and returns at the first match, so for
            // <r><a>1</a><a>2</a></r> and tag a the result is 1.
            while (event != XmlPullParser.END_DOCUMENT){
                if (event == XmlPullParser.START_TAG && searchTag.equals(xmlPullParser.getName())) {
                    tagValue = xmlPullParser.nextText();
                    Log.d("parseXml", tagValue);
                    return tagValue;
                }
                event = xmlPullParser.next();
            }
        }catch (Exception e){
            Log.d("parseXml", "Error");
        }
        return tagValue;
    }

}
