/*
 * Follows a disruption that the StandInServer is told to report at Central through the app: the
 * alert on MainActivity's map, the dialog it opens, then TrainDisruptionActivity, the
 * alternative-transport page and the full-screen map image. Native graphics mode and a fixed
 * 360x720 dp screen make views measure and draw, so visibility checks mean something and
 * AppHost.screenshot writes real images. The server is started once; MainScreenTest.newProcess
 * runs before each test, and each test sets its own disruption on the shared server before
 * building screens. The list test fetches the server's answer itself with WSHelper and passes it
 * in the way More info does.
 */
package com.obteza.smrtconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.obteza.smrtconnect.Helpers.Constants;
import com.obteza.smrtconnect.Helpers.wsHelper.WSHelper;
import com.obteza.smrtconnect.Helpers.wsHelper.WSListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import sg.com.smrt.smrtconnect.R;
import stubs.host.AppHost;
import stubs.server.StandInServer;

/** A train disruption the stand-in server declares at Central, from the main map's alert to the alternative-transport page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class TrainDisruptionTest {

    /**
     * Used both to set up the server and in the assertions, so the text shown is compared with
     * exactly what was served.
     */
    static final String MESSAGE = "No train service between Central and Harbour Point due to a track fault.";

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    @Before
    public void freshProcess() {
        MainScreenTest.newProcess();
    }

    /** M4: a nearby disrupted station shows the alert; its dialog holds the server's message; More info passes the answer on. */
    @Test
    public void alertOpensDisruptionDialog() throws Exception {
        // Central must count as nearby for the alert to show, as the test's description says.
        StandInServer.setDisruption(MESSAGE, "Central");
        MainActivity main = MainScreenTest.main();
        View alert = main.findViewById(R.id.alert_btn);
        assertEquals(View.VISIBLE, alert.getVisibility());
        AppHost.screenshot(main, "disruption-map");

        alert.performClick();
        // The dialog opens only after the disruption request is answered, so it is polled for up
        // to 5 s.
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertTrue(MainScreenTest.requested("api/train_disruption_v2"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(MESSAGE, MainScreenTest.text(dialog.getWindow().getDecorView(), R.id.tvMsg));
        AppHost.screenshot(main, "disruption");

        dialog.findViewById(R.id.btnMoreInfo).performClick();
        // More info closes the dialog as it starts the next screen.
        assertFalse(dialog.isShowing());
        Intent more = MainScreenTest.nextStarted(main);
        assertEquals(TrainDisruptionActivity.class.getName(), more.getComponent().getClassName());
        // The extra carries the server's JSON answer; its first result holds the message and the
        // affected stations.
        JSONObject answer = new JSONObject(more.getStringExtra(Constants.RESULT_TRAIN_DISRUPTION)).getJSONArray("results").getJSONObject(0);
        assertEquals(MESSAGE, answer.getString("message"));
        assertEquals("Central", answer.getJSONArray("affected_mrt_list").getJSONObject(0).getString("mrt"));
    }

    /** With no disrupted station nearby the alert stays hidden, in every panel state. */
    @Test
    public void noDisruptionKeepsAlertHidden() throws Exception {
        // Clears any disruption an earlier test left on the shared server.
        StandInServer.setDisruption(null);
        MainActivity main = MainScreenTest.main();
        assertEquals(View.GONE, main.findViewById(R.id.alert_btn).getVisibility());
        // The arrow changes the panel state; the alert must stay hidden after that as well.
        main.findViewById(R.id.arrow).performClick();
        MainScreenTest.frames(main, 600);
        assertEquals(View.GONE, main.findViewById(R.id.alert_btn).getVisibility());
    }

    /**
     * T5: TrainDisruptionActivity, started as More info starts it with the server's answer, lists the
     * disrupted station and its lines; a row opens the station's alternative-transport page (its PDF
     * through the viewer over https), whose map link opens the full-screen image.
     */
    @Test
    public void disruptionListOpensAlternativeTransportPage() throws Exception {
        StandInServer.setDisruption(MESSAGE, "Central");
        AppHost.providers();
        // Waits for the Application's pin check to pass before the server is called directly.
        assertTrue(AppHost.idleUntil(() -> Application.isValidCertificate, 20000));
        // A one-element array, so the anonymous listener can hand the answer out.
        String[] answer = new String[1];
        // Only onTrainDisruption is overridden; if it is never called, answer[0] stays null and
        // the wait below fails after 5 s.
        new WSHelper("GetTrainDisruption").getTrainDisruption(new WSListener(RuntimeEnvironment.getApplication()) {
            @Override
            public void onTrainDisruption(String response) {
                answer[0] = response;
            }
        }, false);
        assertTrue(AppHost.idleUntil(() -> answer[0] != null, 5000));
        // Built the way More info builds it: the answer string under RESULT_TRAIN_DISRUPTION.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainDisruptionActivity.class)
                .putExtra(Constants.RESULT_TRAIN_DISRUPTION, answer[0]);
        Activity list = Robolectric.buildActivity(TrainDisruptionActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.lstTrainDisruption);
        // A single row that shows "No train service" twice and then the station name.
        assertEquals(List.of(List.of("No train service", "No train service", "Central")), MainScreenTest.rows(rows, 1));
        AppHost.screenshot(list, "disruption-list");

        // The click goes through the list so that its item-click listener runs.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AppCompatActivity page = (AppCompatActivity) AppHost.follow(list, 5000);
        // The row click asks the server for Central's alternative-transport info before the page
        // opens.
        assertTrue(MainScreenTest.requested("api/get_alternative_transport_info/?station=Central"));
        assertEquals(WebViewActivity.class, page.getClass());
        assertEquals("Central Station", MainScreenTest.text(page.getSupportActionBar().getCustomView(), R.id.lblActionBarTitle));
        // The PDF address is URL-encoded into the viewer's url parameter, so ':' becomes %3A and
        // '/' becomes %2F.
        assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=https%3A%2F%2Fstatic.busapp.example%2Fpublic%2Falt%2Fcentral.pdf",
                Shadows.shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        // The map link is in the action bar's custom view, not in the page layout.
        page.getSupportActionBar().getCustomView().findViewById(R.id.layoutMap).performClick();
        Activity image = AppHost.follow(page, 5000);
        assertEquals(ZoomableFullImageActivity.class, image.getClass());
        assertEquals("http://transit-maps.example/map-images/Central.jpg", image.getIntent().getStringExtra("ImageUrl"));
    }
}
