/*
 * Robolectric tests that build MainActivity, take the WebView and WebChromeClient from its
 * Capacitor bridge, and check startup loading, WebView settings, the Android permission request,
 * the web permission prompts, the file chooser and the back button. Each test calls abrir first,
 * which fills the shared activity and webView fields that the assertions and atras read. The
 * shadow for ServiceWorkerController lets the bridge start under Robolectric, and the @Before
 * method sets a WebView package before any activity is built.
 */
package com.telratia.maquired;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {
  /**
   * Order matters: the startup request is compared with assertArrayEquals, so it must list the
   * same permissions in this order.
   */
  private static final String[] PERMISOS = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA};
  private static final String PANEL = "https://localhost/views/admin/panel.html";

  /** Plays the device's WebView provider, which Robolectric lacks, for Capacitor's service workers. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Each call returns a fresh stub; it reports no settings and drops any client that is set.
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** A page's request for the camera; a null origin makes reading the origin throw. */
  private static class Solicitud extends PermissionRequest {
    /**
     * Record what the client under test did with the request: concedidos stays null and denegada
     * false until grant or deny is called.
     */
    final String origen;
    String[] concedidos;
    boolean denegada;

    Solicitud(String origen) { this.origen = origen; }
    @Override public Uri getOrigin() { return Uri.parse(origen); }
    /**
     * Every request asks only for video capture, so a granted request should echo this one-element
     * array back.
     */
    @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
    @Override public void grant(String[] recursos) { concedidos = recursos; }
    @Override public void deny() { denegada = true; }
  }

  /**
   * Reassigned by each call to abrir, so after a second call these refer to the newly built
   * activity.
   */
  private MainActivity activity;
  private WebView webView;

  @Before
  public void instalarWebView() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
  }

  private WebChromeClient abrir() {
    // setup() drives the activity through create, start and resume, so the bridge and its WebView
    // exist once this returns.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
    return webView.getWebChromeClient();
  }

  @Test
  public void arrancaElBridgeEnLocalhostConLosAjustesDelWebView() {
    abrir();
    // The bridge's first load is the bare origin, with no path or trailing slash.
    assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    RoboWebSettings ajustes = (RoboWebSettings) webView.getSettings();
    assertTrue(ajustes.getJavaScriptEnabled() && ajustes.getGeolocationEnabled());
    assertTrue(ajustes.getDomStorageEnabled() && ajustes.getDatabaseEnabled());
  }

  @Test
  public void pideLosTresPermisosSoloSiFaltaAlguno() {
    abrir();
    assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertArrayEquals(PERMISOS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

    // A newly built activity has no recorded requests, so a null last request means the second
    // start asked for nothing once all three were granted.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISOS);
    abrir();
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void laGeolocalizacionSoloSeConcedeAlOrigenPropioYNoSeRecuerda() {
    WebChromeClient cliente = abrir();
    List<String> respuestas = new ArrayList<>();
    // The first origin differs only in case; the others differ in scheme, host or port, and the
    // last is null.
    for (String origen : new String[] {"HTTPS://LocalHost", "https://otro.com", "http://localhost",
        "https://localhost:8443", null}) {
      cliente.onGeolocationPermissionsShowPrompt(
          origen, (o, permitir, recordar) -> respuestas.add(o + " " + permitir + " " + recordar));
    }
    assertEquals(Arrays.asList("HTTPS://LocalHost true false", "https://otro.com false false",
        "http://localhost false false", "https://localhost:8443 false false", "null false false"),
        respuestas);
  }

  @Test
  public void lasSolicitudesWebSeConcedenAlOrigenPropioYLasFallidasVanACapacitor() {
    WebChromeClient cliente = abrir();
    Solicitud propia = new Solicitud("https://localhost");
    cliente.onPermissionRequest(propia);
    assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, propia.concedidos);

    // A foreign origin should be denied outright, without grant ever being called.
    Solicitud ajena = new Solicitud("https://otro.com");
    cliente.onPermissionRequest(ajena);
    assertTrue(ajena.denegada && ajena.concedidos == null);

    // Capacitor's client asks Android for the camera before it answers a video request.
    cliente.onPermissionRequest(new Solicitud(null));
    // The CAMERA request is the evidence that the null-origin request was passed on to Capacitor's
    // handling.
    assertArrayEquals(new String[] {CAMERA},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void elSelectorDeArchivosPasaPorCapacitorYDevuelveElArchivo() {
    WebChromeClient cliente = abrir();
    // A one-slot array lets the lambda store the callback's URIs, since a local it captures must
    // be effectively final.
    Uri[][] recibidos = new Uri[1][];
    assertTrue(cliente.onShowFileChooser(webView, uris -> recibidos[0] = uris,
        new WebChromeClient.FileChooserParams() {
          @Override public int getMode() { return MODE_OPEN; }
          @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
          @Override public boolean isCaptureEnabled() { return false; }
          @Override public CharSequence getTitle() { return null; }
          @Override public String getFilenameHint() { return null; }
          @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
          }
        }));

    // The intent built by createIntent should have been started for a result rather than handled
    // in place.
    Intent selector = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, selector.getAction());
    Uri foto = Uri.parse("content://media/external/images/media/7");
    Intent resultado = new Intent();
    // The picked file travels in the clip data with an empty label, not in the intent's data URI.
    resultado.setClipData(ClipData.newRawUri("", foto));
    // Delivers the result as if the chooser had returned, which should reach the file callback
    // passed to onShowFileChooser.
    shadowOf(activity).receiveResult(selector, Activity.RESULT_OK, resultado);
    assertArrayEquals(new Uri[] {foto}, recibidos[0]);
  }

  /** Presses back on the page at url and answers the overlay script as a WebView would. */
  private void atras(String url, boolean historial, boolean cerrado) {
    // The loaded URL is the page the back handler reads, and it stays the last loaded URL unless
    // the activity navigates.
    webView.loadUrl(url);
    shadowOf(webView).setCanGoBack(historial);
    activity.getOnBackPressedDispatcher().onBackPressed();
    // The answer is a JSON string whose content is itself JSON, so {"cerrado":true} arrives quoted
    // and escaped; this needs the back press to have evaluated a script.
    shadowOf(webView).getLastEvaluatedJavascriptCallback()
        .onReceiveValue("\"{\\\"cerrado\\\":" + cerrado + "}\"");
  }

  @Test
  public void elBotonAtrasCierraCapasYLuegoRetrocedeMinimizaOVuelveALaTienda() {
    abrir();
    // A closed overlay uses up the back press: no history step and no new page.
    atras(PANEL, true, true);
    assertEquals(0, shadowOf(webView).getGoBackInvocations());
    assertEquals(PANEL, shadowOf(webView).getLastLoadedUrl());

    // goBack counts add up across calls, so 1 here means this press alone went back.
    atras(PANEL, true, false);
    assertEquals(1, shadowOf(webView).getGoBackInvocations());

    // Without history on an inner page, back should load the store index instead of leaving the
    // app.
    atras(PANEL, false, false);
    assertEquals("https://localhost/views/tienda/index.html", shadowOf(webView).getLastLoadedUrl());
    assertFalse(shadowOf(activity).isTaskMovedToBack());

    // At the root with no history, back should move the task to the background and leave the page
    // as it is.
    atras("https://localhost/", false, false);
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertEquals("https://localhost/", shadowOf(webView).getLastLoadedUrl());
  }
}
