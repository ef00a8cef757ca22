/*
 * Tests the app's point-service code against the stub server: fetching app keys through the async
 * task, building signed request URLs, reading XML tags, the my-page cache and the stored app-key
 * check. Each request check either reads what the stub server answered or logged, or re-derives
 * the URL's signing. The task test waits for the background work and the main-thread callback
 * before it reads the result. It uses the `app` context and must run where StubServer.data() is
 * loaded.
 */
package jp.synevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import jp.synevia.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;

public class PointServiceTest extends AppFixture {

    private static String md5(String s) throws Exception {
        // The query is hashed as MS932 bytes, so Japanese text gives the same digest as in the
        // stub server's check.
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("MS932")));
        // Signum 1 keeps the digest positive, and %032x pads with zeros, so a digest starting with
        // byte 0x0f still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** The signing is the MD5 of the query as sent, decoded, with the signing key. */
    private static void assertSigned(String url, String endpoint) throws Exception {
        assertTrue(url, url.startsWith("https://api.point-service.jp/cpapi/" + endpoint + "?"));
        String query = url.substring(url.indexOf('?') + 1);
        // The signing must be the last parameter; lastIndexOf finds where it starts.
        int signing = query.lastIndexOf("&signing=");
        // Everything before it is percent-decoded, so the digest covers the plain text and not its
        // escapes.
        String signed = URLDecoder.decode(query.substring(0, signing), "MS932");
        assertEquals(md5(signed + "SIGNING_KEY"), query.substring(signing + "&signing=".length()));
    }

    /**
     * The listener puts success in slot 0 and the AppKey in slot 1.
     */
    private Object[] getAppKey(GetAppKeyAsyncTask task) throws Exception {
        final Object[] result = new Object[2];
        task.setOnResultListener(new GetAppKeyAsyncTask.OnResultListener() {
            @Override
            public void onResult(boolean success, AppKey appKey) {
                result[0] = success;
                result[1] = appKey;
            }
        });
        task.execute();
        // This waits for the background task and for onResult on the main thread; without it both
        // slots could still be null.
        HostTasks.finish();
        return result;
    }

    @Test
    public void getAppKeyByMailOrNetShopMemberId() throws Exception {
        Object[] byMail = getAppKey(new GetAppKeyAsyncTask("hanako@example.jp", "hanako-pass"));
        assertEquals(true, byMail[0]);
        assertEquals("LOGIN-KEY-1001-A", ((AppKey) byMail[1]).getAppLoginKey1());
        assertEquals("LOGIN-KEY-1001-B", ((AppKey) byMail[1]).getAppLoginKey2());
        // The stub logs only the method and request URI, so this passes only if the password goes
        // in a POST body and not in the URL.
        assertFalse(StubServer.data().getJSONArray("accessLog").toString().contains("hanako-pass"));

        Object[] wrongPassword = getAppKey(new GetAppKeyAsyncTask("hanako@example.jp", "wrong"));
        assertEquals(false, wrongPassword[0]);
        // A failed lookup gives false and no key.
        assertNull(wrongPassword[1]);

        // The net-shop member id alone finds the member, without any password.
        Object[] byNetShop = getAppKey(new GetAppKeyAsyncTask("NS1001"));
        assertEquals("LOGIN-KEY-1001-A", ((AppKey) byNetShop[1]).getAppLoginKey1());
    }

    @Test
    public void updMemberUsesAttributeNumberOfBrand() throws Exception {
        String url = ServerUtils.updMember("NS1001", "TOKEN-XYZ");
        // The token goes into the custom attribute whose number the brand server gave for this
        // brand.
        assertEquals("TOKEN-XYZ", Uri.parse(url).getQueryParameter("customAttribute12"));
        assertSigned(url, "updMember");

        // With no brands, the attribute lookup answers null, and updMember then gives null instead
        // of a URL.
        StubServer.data().put("brands", new JSONObject());
        assertNull(ServerUtils.updMember("NS1001", "TOKEN-XYZ"));
    }

    @Test
    public void urlBuildersSignWhatTheySend() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ServerUtils.md5("abc"));
        // Japanese text, spaces and the plus sign in the mail address make sure the signing covers
        // the decoded values, whatever escaping the builders use.
        assertSigned(ServerUtils.getAppId("会員 1"), "getAppID");
        assertSigned(ServerUtils.insMember("NS1001", "hanako+1@example.jp", "属性 100"), "insMember");
        assertSigned(ServerUtils.withdrawMembership("NS1001", 3, "引っ越し"), "delMember");
        assertSigned(ServerUtils.getGrantPointByDetailUrl("1001", "ITEM-1"), "getGrantPointByDetail");
        assertSigned(ServerUtils.getSlipNoUrl(), "getSlipNo");
        assertSigned(ServerUtils.updPurchasePointByDetailUrl("1001", "20261217", "1", "2", "10", "0", "ITEM-1",
                "コーヒー", "S-1"), "updPurchasePointByDetail");
        assertSigned(ServerUtils.fixGrantPointUrl("1001", "S-1"), "fixGrantPoint");
    }

    @Test
    public void searchXmlTagGivesTextOrEmpty() {
        String xml = "<response><result>success</result><AppId>A-1</AppId></response>";
        assertEquals("A-1", ServerUtils.searchXmlTag(xml, "AppId"));
        // A tag that is not there gives an empty string, not null.
        assertEquals("", ServerUtils.searchXmlTag(xml, "MemberId"));
    }

    @Test
    public void myPageCacheKeepsDateAndDrawnImage() {
        MyPageCache cache = new MyPageCache();
        assertNull(cache.loadCache(app));
        assertNull(cache.loadCacheDate(app));
        View view = new View(app);
        view.setBackgroundColor(Color.BLUE);
        // Without layout the view has zero size, and nothing could be drawn into the cache.
        view.layout(0, 0, 20, 10);
        cache.saveCache(app, view);
        // The saved date reads like 2026/12/17 09:05 現在.
        assertTrue(cache.loadCacheDate(app).matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2} 現在"));
        Bitmap image = cache.loadCache(app);
        assertNotNull(image);
        assertEquals(20, image.getWidth());
    }

    @Test
    public void hasAppKeyOnceBrandPreferencesHoldOne() {
        assertFalse(app.hasAppKey());
        // commit writes at once, so hasAppKey sees the key on the next line.
        app.getSharedPreferences("brand_pref", Context.MODE_PRIVATE).edit().putString("appKey", "KEY").commit();
        assertTrue(app.hasAppKey());
    }
}
