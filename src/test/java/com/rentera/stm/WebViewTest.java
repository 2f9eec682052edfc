/*
 * Checks the WebViewSM screen: which page each entry point loads or posts, and how its
 * WebViewClient handles links. Robolectric's ShadowWebView is swapped through @Config for
 * PostingWebView, which also records postUrl calls; tests read it back with Shadow.extract. Links
 * to PDF files add records to JobList.images_map and open a viewer. Mailto and sms links become
 * send intents, and a return_to_login link opens LoginActivity.
 */
package com.rentera.stm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.webkit.WebView;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = WebViewTest.PostingWebView.class)
public class WebViewTest extends AppTest {

    /**
     * Base of every page the screen loads or posts.
     */
    private static final String PAGES = "https://www.service.example/mobile/webView/";

    /** ShadowWebView keeps no record of postUrl; this one does. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Both fields hold the last postUrl call only; each call overwrites the previous one.
         */
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // Decodes with the platform charset, which is enough for the ASCII form bodies checked
            // here.
            postedData = new String(postData);
        }
    }

    @Test
    public void loginLinksOpenForgotPasswordAndNewAccountPages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_password).performClick();
        // Each link starts its own WebViewSM, which loads its page with a plain GET.
        assertEquals(PAGES + "mForgotPass.php", shadowOf(webView(follow(login, WebViewSM.class))).getLastLoadedUrl());
        login.findViewById(R.id.signup_new_acc).performClick();
        assertEquals(PAGES + "mCreateComp.php", shadowOf(webView(follow(login, WebViewSM.class))).getLastLoadedUrl());
    }

    @Test
    public void managersBackOfficeIsPostedWithTheirIds() {
        JobList jobList = login(MARIA, "maria123");
        MenuItem backOffice = shadowOf(jobList).getOptionsMenu().findItem(R.id.go_to_webView);
        assertTrue(backOffice.isVisible());
        jobList.onOptionsItemSelected(backOffice);
        PostingWebView web = Shadow.extract(webView(follow(jobList, WebViewSM.class)));
        assertEquals(PAGES + "mInitial.php", web.postedUrl);
        // The back-office page gets the user's uid and sid as a form body.
        assertEquals("uid=uid-11&sid=11", web.postedData);
    }

    @Test
    public void signaturePageIsPostedForTheJobAndItsPdfJoinsTheJobsImages() {
        JobList jobList = login(TOM, "tom123");
        ListContent.list_jobs.performItemClick(null, 0, 0);
        DetailsActivity details = follow(jobList, DetailsActivity.class);
        details.findViewById(R.id.take_pdf_signature).performClick();
        WebViewSM screen = follow(details, WebViewSM.class);
        WebView view = webView(screen);
        PostingWebView web = Shadow.extract(view);
        assertEquals(PAGES + "mCollectSignature.php", web.postedUrl);
        // The signature page is posted for the first job in the list, together with its company
        // and customer ids.
        assertEquals("uid=uid-12&sid=12&cal_id=1002&sup_comp_id=7&cust_id=302", web.postedData);

        String pdf = "https://images.example/uploads/1002_signed.pdf?pdf_com=Signed";
        // A PDF link with pdf_com adds an image record whose comment is that value and whose
        // location starts with the path after the host. The full link opens in a viewer, and the
        // screen finishes.
        web.getWebViewClient().shouldOverrideUrlLoading(view, pdf);
        HashMap<String, String> image = JobList.images_map.values().stream()
                .filter(i -> "Signed".equals(i.get("img_comment"))).findFirst().get();
        assertEquals("1002", image.get("cal_id"));
        assertTrue(image.get("image_location").startsWith("uploads/1002_signed.pdf"));
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(pdf, viewer.getDataString());
        assertTrue(screen.isFinishing());

        // A PDF link without pdf_com still adds an image record.
        web.getWebViewClient().shouldOverrideUrlLoading(view, "https://images.example/uploads/1002_plain.pdf");
        assertTrue(JobList.images_map.values().stream().anyMatch(i -> "uploads/1002_plain.pdf".equals(i.get("image_location"))));
        int images = JobList.images_map.size();
        WebView other = webView(Robolectric.buildActivity(WebViewSM.class).setup().get());
        shadowOf(other).getWebViewClient().shouldOverrideUrlLoading(other, "https://images.example/uploads/other.pdf?pdf_com=x");
        // A WebViewSM started without a job adds no image record for the same kind of link.
        assertEquals(images, JobList.images_map.size());
    }

    @Test
    public void linksOpenMailSmsAndLogin() {
        WebViewSM screen = Robolectric.buildActivity(WebViewSM.class).setup().get();
        WebView view = webView(screen);
        ShadowWebView web = shadowOf(view);

        // The mailto address, subject and body are decoded into the extras of a send intent.
        web.getWebViewClient().shouldOverrideUrlLoading(view,
                "mailto:office@jobsync.example?subject=Invoice%201002&body=Thank%20you");
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"office@jobsync.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Invoice 1002", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Thank you", mail.getStringExtra(Intent.EXTRA_TEXT));

        ComponentName smsApp = new ComponentName("org.example.sms", "org.example.sms.Compose");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(smsApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("smsto");
        // Registers an app that handles ACTION_SENDTO with the smsto scheme, so the SMS intent
        // below resolves.
        pm.addIntentFilterForActivity(smsApp, filter);
        // The phone number from the query becomes the smsto target, and the body becomes sms_body.
        web.getWebViewClient().shouldOverrideUrlLoading(view, "sms:?phone=5552002&body=On%20my%20way");
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5552002", sms.getDataString());
        assertEquals("On my way", sms.getStringExtra("sms_body"));
        web.getWebViewClient().shouldOverrideUrlLoading(view, "sms:?body=Running%20late");
        sms = shadowOf(screen).getNextStartedActivity();
        // With no phone number the target is empty, giving "smsto:" with the body unchanged.
        assertEquals("smsto: Running late", sms.getDataString() + " " + sms.getStringExtra("sms_body"));

        web.getWebViewClient().shouldOverrideUrlLoading(view, "https://www.service.example/mobile/return_to_login");
        // The return_to_login link starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private static WebView webView(WebViewSM screen) {
        return screen.findViewById(R.id.webview);
    }
}
