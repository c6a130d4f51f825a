/*
 * Capacitor bridge activity that, on creation, asks for location and camera permissions, adjusts
 * the bridge WebView's settings, wraps its chrome client and takes over the back button. The
 * wrapping client answers geolocation and web permission prompts only for origins matching the
 * bridge's local or app URL, and forwards a few other callbacks to the client it replaced. A back
 * press first runs a page script that closes open overlays, then falls back to WebView history,
 * and finally minimizes the app or reloads the store page.
 */
package com.telratia.maquired;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  // ── Permisos en runtime (Android 6+): ubicación y cámara, pedidos al abrir la app.
  private static final String[] PERMISOS_RUNTIME = {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.CAMERA
  };
  /**
   * Request code passed with the permission request so its result can be told apart from other
   * requests.
   */
  private static final int CODIGO_PERMISOS = 1001;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base class sets up the bridge that the next two calls read the WebView from, so it has
    // to run first.
    super.onCreate(savedInstanceState);
    solicitarPermisosRuntime();
    habilitarGeolocalizacionWebView();
    configurarBotonAtras();
  }

  /** Pide los permisos peligrosos si aún no se concedieron. */
  private void solicitarPermisosRuntime() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
    // One missing permission is enough to request the whole array again; the system grants
    // already-held ones without prompting.
    boolean faltan = false;
    for (String p : PERMISOS_RUNTIME) {
      if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
        faltan = true;
        break;
      }
    }
    if (faltan) {
      ActivityCompat.requestPermissions(this, PERMISOS_RUNTIME, CODIGO_PERMISOS);
    }
  }

  /**
   * Fuerza el WebView: permisos de geolocalización + JavaScript + cualquier
   * permiso que pida la web de la app (sensores, etc.). El resto de llamadas se delega
   * al WebChromeClient original.
   */
  private void habilitarGeolocalizacionWebView() {
    try {
      WebView webView = getBridge().getWebView();
      // Keeps the bridge's own client so the overridden callbacks below can hand work back to it;
      // callbacks not overridden get the plain WebChromeClient defaults instead.
      final WebChromeClient base = webView.getWebChromeClient();
      WebSettings ws = webView.getSettings();
      ws.setJavaScriptEnabled(true);
      ws.setGeolocationEnabled(true);
      ws.setDomStorageEnabled(true);
      ws.setDatabaseEnabled(true);

      webView.setWebChromeClient(new WebChromeClient() {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
          // Aprobamos el permiso de geolocalización solo para la web de la app.
          boolean propio = origin != null && esOrigenPropio(Uri.parse(origin));
          // Passing false for retain means the decision is not remembered, so the page is asked
          // again on the next request.
          callback.invoke(origin, propio, false);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
          if (base != null) base.onProgressChanged(view, newProgress);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
          // Concede los recursos que pida la web de la app.
          try {
            // Requests from any origin other than the bridge's own are refused outright.
            if (!esOrigenPropio(request.getOrigin())) {
              request.deny();
              return;
            }
            // Grants every resource in the request at once, without asking the user.
            request.grant(request.getResources());
          } catch (Exception e) {
            // If deciding throws, the original client gets the request; with no original client it
            // stays unanswered.
            if (base != null) base.onPermissionRequest(request);
          }
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
          if (base != null) base.onPermissionRequestCanceled(request);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
          // Returning false without a base client tells the WebView no chooser was shown, so
          // filePathCallback is not used.
          if (base != null) return base.onShowFileChooser(webView, filePathCallback, fileChooserParams);
          return false;
        }
      });
    } catch (Exception ignored) {
      // Si el bridge aún no está listo, se ignora.
    }
  }

  /**
   * Botón atrás:
   * 1) Si hay modal/drawer/overlay abierto en la web, lo cierra (quita sus clases y lo oculta).
   * 2) Si no, retrocede en el historial del WebView.
   * 3) Si ya está en la pantalla inicial de la tienda, minimiza la app; si no, vuelve a la tienda.
   */
  private void configurarBotonAtras() {
    final WebView webView = getBridge().getWebView();

    // Passing true enables the callback from the start, so every back press comes here instead of
    // finishing the activity.
    OnBackPressedCallback callback = new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        manejarAtras(webView);
      }
    };
    getOnBackPressedDispatcher().addCallback(this, callback);
  }

  private void manejarAtras(final WebView webView) {
    // The script hides every element matching the selectors by stripping open/active/show and
    // setting display none. It also clears the sidebar-open and carrito-abierto body classes and
    // reports whether anything changed.
    String js =
      "(function(){\n" +
      "  var cerrado = false;\n" +
      "  var selectores = '.modal.open, .modal.active, .modal.show, ' +\n" +
      "    '.modal-overlay.open, .modal-overlay.active, .modal-backdrop.open, ' +\n" +
      "    '.scanner-backdrop.open, .mnav-sheet.open, .mnav-sheet-backdrop.open, ' +\n" +
      "    '.tienda-drawer.open, .tienda-overlay.open, .success-backdrop.open, ' +\n" +
      "    '#drawer-carrito.open, #modal-staff-wa.open';\n" +
      "  try {\n" +
      "    document.querySelectorAll(selectores).forEach(function(el) {\n" +
      "      el.classList.remove('open', 'active', 'show');\n" +
      "      if (el.style) { el.style.display = 'none'; }\n" +
      "      cerrado = true;\n" +
      "    });\n" +
      "  } catch (e) {}\n" +
      "  if (document.body.classList.contains('sidebar-open')) {\n" +
      "    document.body.classList.remove('sidebar-open');\n" +
      "    cerrado = true;\n" +
      "  }\n" +
      "  if (document.body.classList.contains('carrito-abierto')) {\n" +
      "    document.body.classList.remove('carrito-abierto');\n" +
      "    cerrado = true;\n" +
      "  }\n" +
      "  return JSON.stringify({cerrado: cerrado});\n" +
      "})()";

    webView.evaluateJavascript(js, new ValueCallback<String>() {
      @Override
      public void onReceiveValue(final String value) {
        // The navigation calls below run on the UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The WebView hands the script's string back JSON-encoded, its inner quotes escaped.
            boolean cerró = value != null && value.replace("\\", "").contains("\"cerrado\":true");
            if (cerró) return;

            if (webView.canGoBack()) {
              webView.goBack();
              return;
            }

            String url = webView.getUrl();
            // With no history left, a start screen sends the task to the background without
            // finishing it, and any other page reloads the store index.
            if (esPantallaInicialTienda(url)) {
              moveTaskToBack(true);
            } else {
              webView.loadUrl("https://localhost/views/tienda/index.html");
            }
          }
        });
      }
    });
  }

  private boolean esOrigenPropio(Uri uri) {
    if (uri == null) return false;
    // An origin counts as the app's own if it matches either the bridge's local URL or its app
    // URL.
    return mismoOrigen(uri, getBridge().getLocalUrl()) || mismoOrigen(uri, getBridge().getAppUrl());
  }

  private boolean mismoOrigen(Uri a, String url) {
    if (url == null) return false;
    Uri b = Uri.parse(url);
    return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme()) &&
           a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost()) &&
           a.getPort() == b.getPort();
  }

  private boolean esPantallaInicialTienda(String url) {
    if (url == null) return false;
    String u = url.toLowerCase();
    String ruta = Uri.parse(u).getPath();
    // Matching is case-folded: the site's root ("/" or "/index.html") counts, and so do the store's
    // and the frontend's index pages; another section's, such as /views/admin/index.html, doesn't.
    return (u.endsWith("/") || u.endsWith("/index.html")) &&
           ("/".equals(ruta) || "/index.html".equals(ruta)) ||
           u.contains("/views/tienda/index.html") ||
           u.contains("/frontend/index.html");
  }
}
