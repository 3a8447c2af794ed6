/*
 * Builds a tabbed WebView browser entirely in code: a top bar with an address field, a tab strip,
 * a content frame, a bottom navigation row and a protection banner. Each tab is a WebView held in
 * openPages. The field page points to the tab attached to browserFrame, and selectTab swaps it and
 * refreshes the address, status and strip. Most navigation from typed text, incoming intents,
 * menus and the WebView clients goes through browse and open. These allow only HTTPS or bundled
 * assets and honour per-host and global deny flags. History, bookmarks, downloads, settings and
 * host policies all live in the activity's private preferences.
 */
package org.bravotia.foreverguardian;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Every view is created in onCreate rather than inflated, so fields such as address, status,
 * tabStrip and samMotion stay null until onCreate has built them. refreshTabs, setSamWorking and
 * the cockpit helpers return early when their views are null.
 */
public class MainActivity extends Activity {
    /**
     * Start page for each new tab, and the page the bottom Back button loads when the current tab
     * has no back history.
     */
    final String HOME = "file:///android_asset/cockpit.html";
    /**
     * onPageFinished labels any file URL that contains "automation" as Forever Workers, and any
     * other asset page as Forever Cockpit.
     */
    final String AUTOMATION = "file:///android_asset/automation.html";
    /**
     * Release feed read by updates; it must return a JSON object with version and apk_url strings.
     */
    final String FEED = "https://app.brightloom.example/apps/forever-guardian-browser/release.json";
    /**
     * compareVersions reads only the leading digits-and-dots part, so the suffix is ignored and
     * this compares as 0.4.9.
     */
    final String VERSION = "0.4.9-link-panel";

    /**
     * page is the visible tab and must always be an element of openPages; the other views are
     * filled in by onCreate.
     */
    WebView page; EditText address; ProgressBar loading; TextView status; TextView samMotion; TextView samTraffic;
    /**
     * Created on first use by setSamWorking and reused afterwards; it is cancelled rather than
     * released when work stops.
     */
    ObjectAnimator samAnimator;
    /**
     * Main-looper handler for the delayed startup update check; onDestroy clears it so the check
     * cannot fire after teardown.
     */
    final Handler startupCheck = new Handler(Looper.getMainLooper());
    /**
     * cockpitLoading is attached to browserFrame only while the visible tab is loading and removed
     * again by hideCockpit.
     */
    TextView cockpitLoading; FrameLayout browserFrame;
    /**
     * Cached script text; it stays null until the first successful asset read, so a failed read is
     * retried on the next chat page.
     */
    String foreverWorkersBundle;
    HorizontalScrollView tabScroller;
    LinearLayout tabStrip;
    /**
     * List order is tab order. Tab-strip buttons and sidebar entries capture indices into it, so
     * the strip is rebuilt after every add, close or switch.
     */
    final ArrayList<WebView> openPages = new ArrayList<>();
    /**
     * Tab that toggleLinkPanel returns to. It is set when a chat link or a popup opens a new tab,
     * or when the user minimizes a link tab, and cleared when that tab is closed.
     */
    WebView savedLinkTab;
    Button linkPanelButton;
    /**
     * The auditor is created in onCreate, is told about each HTTPS page the visible tab finishes,
     * and is closed in onDestroy.
     */
    String previousWarning = ""; SamSiteAuditor samAuditor;

    /**
     * Colours are packed ARGB ints with full alpha.
     */
    final int white = 0xffffffff;
    final int pink = 0xffffbfe9;
    final int blue = 0xffa8e7ff;

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, d(10) gives 27.5 +
     * 0.5, truncated to 28.
     */
    int d(int value) { return (int)(value * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Returns a new drawable on each call, a diagonal gradient from the given colour to a fixed
     * dark navy, with 10 dp corners and a 1 dp border.
     */
    GradientDrawable bg(int top) { GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{top, 0xff18213e}); gradient.setCornerRadius(d(10)); gradient.setStroke(d(1), 0xff796da9); return gradient; }
    /**
     * Base styling for every button here; later setTextSize or setBackground calls on the result
     * override these values.
     */
    Button button(String label) { Button value = new Button(this); value.setText(label); value.setAllCaps(false); value.setTextSize(12); value.setTextColor(white); value.setBackground(bg(0xff251b46)); return value; }
    TextView text(String label, int size) { TextView value = new TextView(this); value.setText(label); value.setTextSize(size); value.setTextColor(white); value.setPadding(d(7),d(7),d(7),d(7)); return value; }

    /**
     * Views are added to the vertical root in display order: top bar, progress line, tab strip,
     * browser frame, navigation row, protection banner, status line.
     */
    @Override public void onCreate(Bundle instance) {
        super.onCreate(instance); getWindow().setStatusBarColor(0xff050612); getWindow().setNavigationBarColor(0xff090d20);
        // With resize mode, the layout shrinks when the keyboard opens instead of being covered by
        // it.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff060a1b); setContentView(root); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // On API 35 and later the window draws edge to edge, so the listener pads root by the
        // system bars and cutout. The bottom uses the larger of bar and keyboard inset: a 48 px
        // nav bar with an 800 px keyboard gives 800.
        if(Build.VERSION.SDK_INT >= 35) { getWindow().setDecorFitsSystemWindows(false); root.setOnApplyWindowInsetsListener((view, insets) -> { Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); Insets keyboard = insets.getInsets(WindowInsets.Type.ime()); view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom)); return insets; }); root.requestApplyInsets(); }

        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(d(5),d(5),d(5),d(5)); bar.setBackground(bg(0xff28163c));
        Button menu = button("☰"); menu.setTextSize(23); menu.setMinHeight(d(49)); menu.setContentDescription("Open navigation, tabs and browser shortcuts"); bar.addView(menu, new LinearLayout.LayoutParams(d(50),d(49))); menu.setOnClickListener(view -> showSidebar());
        // The address field has width 0 and weight 1, so it takes whatever width the fixed-size
        // controls leave.
        TextView brand = text("✦ FOREVER\nGUARDIAN", 10); brand.setTextColor(pink); brand.setTypeface(null, Typeface.BOLD); bar.addView(brand, new LinearLayout.LayoutParams(d(78),d(49))); address = new EditText(this); address.setSingleLine(true); address.setTextSize(13); address.setTextColor(white); address.setHintTextColor(0xffb5c3d6); address.setHint("Search or web address"); address.setBackground(bg(0xff101b34)); bar.addView(address, new LinearLayout.LayoutParams(0,d(45),1)); samTraffic=text("↕ SAM",11); samTraffic.setTextColor(blue); bar.addView(samTraffic,new LinearLayout.LayoutParams(d(66),d(43))); samTraffic.setGravity(Gravity.CENTER); samTraffic.setOnClickListener(view->showSamPolicy());
        // GO and the keyboard action both pass the raw text to browse. The editor listener returns
        // true for every action, so the default handling never runs.
        Button go = button("GO"); bar.addView(go, new LinearLayout.LayoutParams(d(49),d(43))); go.setOnClickListener(view -> browse(address.getText().toString())); linkPanelButton = button("—"); linkPanelButton.setTextSize(18); linkPanelButton.setContentDescription("Minimize link tab and return to ChatGPT, or reopen minimized link"); bar.addView(linkPanelButton, new LinearLayout.LayoutParams(d(42),d(43))); linkPanelButton.setOnClickListener(view -> toggleLinkPanel()); address.setOnEditorActionListener((view, action, event) -> { browse(address.getText().toString()); return true; }); root.addView(bar);

        // Receives 0–100 from onProgressChanged and is hidden at 100.
        loading = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); loading.setMax(100); root.addView(loading, new LinearLayout.LayoutParams(MATCH_PARENT,d(3)));
        // tabScroller is shown or hidden later by refreshTabs according to the tabs_top
        // preference.
        tabScroller = new HorizontalScrollView(this); tabScroller.setHorizontalScrollBarEnabled(false); tabStrip = new LinearLayout(this); tabStrip.setOrientation(LinearLayout.HORIZONTAL); tabScroller.addView(tabStrip); root.addView(tabScroller, new LinearLayout.LayoutParams(MATCH_PARENT, d(49)));
        browserFrame = new FrameLayout(this);
        // Built here but not attached; showCockpit adds it over the page when loading starts.
        cockpitLoading = text("✦ FOREVER GUARDIAN COCKPIT\n🛡 SAM MONITORING\nConnecting securely…", 19);
        // Height 0 with weight 1 lets the browser frame fill all space between the fixed bars.
        cockpitLoading.setGravity(Gravity.CENTER); cockpitLoading.setBackgroundColor(0xff0a1735); cockpitLoading.setVisibility(View.GONE); root.addView(browserFrame, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // The first tab is attached directly rather than through selectTab, and it goes into
        // openPages before refreshTabs so the strip lists it.
        page = createPage(); openPages.add(page); browserFrame.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); refreshTabs();

        LinearLayout nav = new LinearLayout(this); nav.setPadding(d(4),d(3),d(4),d(3)); nav.setBackground(bg(0xff21183d));
        String[] labels={"‹","›","🛡 SAM","⟳","☰ MORE"};
        // SAM and MORE get weight 1.5 against 0.8 for the arrows and reload. Each dangling else
        // binds to the nearest if, so Back goes back or loads HOME, and Forward does nothing
        // without forward history. The listener reads page at click time, so it acts on whichever
        // tab is visible.
        for(int index=0;index<labels.length;index++){Button control=button(labels[index]);control.setMinHeight(d(48));nav.addView(control,new LinearLayout.LayoutParams(0,d(52),index==2||index==4?1.5f:0.8f));final int choice=index;control.setOnClickListener(view->{if(choice==0)if(page.canGoBack())page.goBack();else open(HOME);else if(choice==1)if(page.canGoForward())page.goForward();else{}else if(choice==2)scanTerms(false);else if(choice==3)page.reload();else if(choice==4)showBrowserMenu(view);});}
        root.addView(nav);

        LinearLayout protection = new LinearLayout(this); protection.setGravity(Gravity.CENTER_VERTICAL); protection.setPadding(d(12),0,d(12),0); protection.setBackground(bg(0xff10182c));
        samMotion = text("🛡", 28); samMotion.setContentDescription("Animated Guardian Sam protection indicator"); samMotion.setElevation(d(8)); samMotion.setShadowLayer(d(4),d(2),d(2),0xff30d5ff);
        protection.addView(samMotion,new LinearLayout.LayoutParams(d(52),d(48)));
        TextView sam = text("PROTECTED BY SAM  •  LOCAL GUARDIAN", 12); sam.setTextColor(blue); protection.addView(sam); root.addView(protection, new LinearLayout.LayoutParams(MATCH_PARENT,d(50))); status = text("YOUR BROWSER • YOUR DATA • YOUR RULES", 10); status.setTextColor(blue); status.setGravity(Gravity.CENTER); root.addView(status,new LinearLayout.LayoutParams(MATCH_PARENT,d(26)));
        // Created after the views exist, because onPageFinished and scanTerms call it once it is
        // non-null.
        samAuditor = new SamSiteAuditor(this);
        // HOME is loaded first, so an incoming VIEW intent replaces it in the same tab. The update
        // check is posted for 7000 ms later as a startup check.
        open(HOME); openExternalIntent(getIntent()); startupCheck.postDelayed(() -> updates(true), 7000);
    }

    /**
     * Exact match after lowercasing, so subdomains of the two hosts do not count; a null host
     * returns false.
     */
    boolean isChatHost(String host){if(host==null)return false;String clean=host.toLowerCase(Locale.US);return clean.equals("chatgpt.com")||clean.equals("chat.openai.com");}
    /**
     * Two modes. If a saved link tab is still open and not visible, it switches back to it.
     * Otherwise it scans from the last tab backward for another tab on a chat host, saves the
     * current tab and switches. With tabs [chat, article] on article: first press saves article
     * and shows tab 0; second press returns to tab 1.
     */
    void toggleLinkPanel(){if(savedLinkTab!=null&&page!=savedLinkTab&&openPages.contains(savedLinkTab)){selectTab(openPages.indexOf(savedLinkTab));return;}int currentIndex=openPages.indexOf(page);for(int loop=openPages.size()-1;loop>=0;loop--){WebView candidate=openPages.get(loop);if(loop!=currentIndex&&candidate.getUrl()!=null&&isChatHost(Uri.parse(candidate.getUrl()).getHost())){savedLinkTab=page;selectTab(loop);Toast.makeText(this,"Link minimized; chat is still open.",Toast.LENGTH_SHORT).show();return;}}Toast.makeText(this,"Open a ChatGPT tab first. Use tabs to switch pages.",Toast.LENGTH_LONG).show();}
    /**
     * The new tab is selected before loadUrl, so it is already page when its progress callbacks
     * arrive and they update the status and cockpit.
     */
    void openLinkedTab(String url){WebView linkTab=createPage();openPages.add(linkTab);savedLinkTab=linkTab;selectTab(openPages.size()-1);linkTab.loadUrl(url);}
    /**
     * The JavaScript and storage defaults set first are overwritten by the saved preferences set
     * later. Third-party cookies follow setting_cookies per tab, defaulting to off. onCreateWindow
     * accepts only user-initiated windows: it hands a new tab to the transport and sends the
     * message to complete the popup. Any tab's progress moves the shared bar, but status text,
     * cockpit and animation follow only the visible tab.
     */
    WebView createPage(){WebView view=new WebView(this);view.setBackgroundColor(0xff050817);WebSettings settings=view.getSettings();settings.setSupportMultipleWindows(true);settings.setJavaScriptEnabled(true);settings.setDomStorageEnabled(true);settings.setAllowFileAccess(true);settings.setAllowContentAccess(false);settings.setAllowFileAccessFromFileURLs(false);settings.setAllowUniversalAccessFromFileURLs(false);settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);settings.setJavaScriptEnabled(getPreferences(MODE_PRIVATE).getBoolean("setting_javascript", true));settings.setDomStorageEnabled(getPreferences(MODE_PRIVATE).getBoolean("setting_storage", true));settings.setJavaScriptCanOpenWindowsAutomatically(false);settings.setMediaPlaybackRequiresUserGesture(true);settings.setSafeBrowsingEnabled(true);CookieManager cookies=CookieManager.getInstance();cookies.setAcceptCookie(true);cookies.setAcceptThirdPartyCookies(view,getPreferences(MODE_PRIVATE).getBoolean("setting_cookies", false));view.setWebChromeClient(new WebChromeClient(){@Override public boolean onCreateWindow(WebView parent,boolean dialog,boolean user,Message message){if(!user)return false;WebView child=createPage();openPages.add(child);savedLinkTab=child;selectTab(openPages.size()-1);((WebView.WebViewTransport)message.obj).setWebView(child);message.sendToTarget();return true;}@Override public void onProgressChanged(WebView tab,int pct){loading.setProgress(pct);loading.setVisibility(pct==100?View.GONE:View.VISIBLE);if(tab==page){if(pct<100){status.setText("COCKPIT • Loading "+pct+"%");showCockpit(pct);setSamWorking(true);}else{hideCockpit();setSamWorking(false);}}}});
        // Plain HTTP goes through browse(); only HTTPS and bundled assets load directly.
        view.setWebViewClient(new WebViewClient(){@Override public boolean shouldOverrideUrlLoading(WebView tab,WebResourceRequest request){Uri target=request.getUrl();String protocol=target.getScheme();if("http".equals(protocol)){if(request.isForMainFrame())browse(target.toString());return request.isForMainFrame();}if(!"https".equals(protocol)){return !"file".equals(protocol)||!target.toString().startsWith("file:///android_asset/");}
                // Main-frame requests to denied hosts are cancelled and the policy dialog is
                // shown. A tapped main-frame link from a chat page to a non-chat host opens in a
                // new linked tab, and returning true keeps the chat tab in place. Any other HTTPS
                // request returns false and loads normally.
                if(request.isForMainFrame()&&isSamDenied(target.getHost())){runOnUiThread(()->showSamPolicy(target.getHost()));return true;}String currentUrl=tab.getUrl();String currentHost=currentUrl==null?null:Uri.parse(currentUrl).getHost();if(request.isForMainFrame()&&request.hasGesture()&&isChatHost(currentHost)&&!isChatHost(target.getHost())){runOnUiThread(()->openLinkedTab(target.toString()));return true;}return false;}
            // Workers injection runs for every tab before the visible-tab check; the rest applies
            // only to the visible tab. A denied HTTPS page that finished anyway is replaced with
            // about:blank. Only main-frame errors change the status line. Downloads are passed to
            // offerDownload.
            @Override public void onPageFinished(WebView tab,String finished){installForeverWorkers(tab,finished);if(tab!=page)return;if(finished.startsWith("https://")&&isSamDenied(Uri.parse(finished).getHost())){tab.loadUrl("about:blank");showSamPolicy(Uri.parse(finished).getHost());return;}hideCockpit();setSamWorking(false);refreshTabs();addHistory(finished,tab.getTitle());address.setText(finished.startsWith("file:")?(finished.contains("automation")?"Forever Workers":"Forever Cockpit"):finished);status.setText("🛡 Guardian Sam • Checking current site…");if(samAuditor!=null&&finished.startsWith("https://"))samAuditor.onPage(tab,finished);}@Override public void onReceivedError(WebView tab,WebResourceRequest req,WebResourceError error){if(req.isForMainFrame())status.setText("Cannot load destination. Check connection.");}});view.setDownloadListener((url,agent,disposition,mime,length)->offerDownload(url,agent,mime));return view;}

    // Injects the bundled command-center script into chat pages; the script is read from assets once and cached.
    void installForeverWorkers(WebView view,String url){if(url==null||!view.getSettings().getJavaScriptEnabled())return;Uri target=Uri.parse(url);String host=target.getHost();if(!"https".equalsIgnoreCase(target.getScheme())||(!"chatgpt.com".equalsIgnoreCase(host)&&!"chat.openai.com".equalsIgnoreCase(host)))return;try{if(foreverWorkersBundle==null){try(InputStream in=getAssets().open("forever-workers-command-center.js");ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] buffer=new byte[8192];int length;while((length=in.read(buffer))!=-1)out.write(buffer,0,length);foreverWorkersBundle=out.toString("UTF-8");}}view.evaluateJavascript(foreverWorkersBundle,value->{});}catch(Exception error){Log.e("ForeverWorkers","Bundled Command Center injection failed",error);if(view==page)status.setText("Workers could not load in this tab");}}

    /**
     * History is newest-first with one entry per URL, capped at 200. Visiting b with stored [a, b,
     * c] saves [b, a, c]. Non-HTTPS URLs are never recorded.
     */
    void addHistory(String url,String title){if(url==null||!url.startsWith("https://"))return;JSONArray old=entries("history");JSONArray replacement=new JSONArray();putEntry(replacement,url,title);for(int loop=0;loop<old.length()&&replacement.length()<200;loop++){JSONObject item=old.optJSONObject(loop);if(item!=null&&!url.equals(item.optString("url")))replacement.put(item);}saveEntries("history",replacement);}
    /**
     * Stored under "browser_" + name. A missing or unparsable value gives an empty array, so
     * callers never receive null.
     */
    JSONArray entries(String name){try{return new JSONArray(getPreferences(MODE_PRIVATE).getString("browser_"+name,"[]"));}catch(Exception error){return new JSONArray();}}
    /**
     * apply writes in the background; the new value is readable from the same preferences
     * immediately.
     */
    void saveEntries(String name,JSONArray array){getPreferences(MODE_PRIVATE).edit().putString("browser_"+name,array.toString()).apply();}
    /**
     * An empty or null title falls back to the URL, so list labels are never blank.
     */
    void putEntry(JSONArray array,String url,String title){JSONObject item=new JSONObject();try{item.put("url",url);item.put("title",title==null||title.isEmpty()?url:title);}catch(JSONException ignored){}array.put(item);}
    /**
     * Only HTTPS pages are accepted, and a URL already present is rejected. The new bookmark goes
     * first, and copying stops once the list holds 100 entries, dropping the oldest.
     */
    void saveBookmark(){String url=page.getUrl();if(url==null||!url.startsWith("https://")){Toast.makeText(this,"Open an HTTPS page to bookmark it",Toast.LENGTH_SHORT).show();return;}JSONArray old=entries("bookmarks");for(int loop=0;loop<old.length();loop++)if(url.equals(old.optJSONObject(loop).optString("url"))){Toast.makeText(this,"Already bookmarked",Toast.LENGTH_SHORT).show();return;}JSONArray replacement=new JSONArray();putEntry(replacement,url,page.getTitle());for(int loop=0;loop<old.length()&&replacement.length()<100;loop++)replacement.put(old.optJSONObject(loop));saveEntries("bookmarks",replacement);Toast.makeText(this,"Bookmark saved on this device",Toast.LENGTH_SHORT).show();}
    /**
     * Labels use the title, falling back to the URL. Tapping an entry goes through open, so HTTPS
     * and deny checks still apply. The neutral button removes a bookmark, or clears history after
     * confirmation.
     */
    void listEntries(boolean bookmarks){JSONArray array=entries(bookmarks?"bookmarks":"history");if(array.length()==0){new AlertDialog.Builder(this).setTitle(bookmarks?"Bookmarks":"History").setMessage("Nothing saved yet.").setPositiveButton("OK",null).show();return;}String[] labels=new String[array.length()];for(int loop=0;loop<array.length();loop++){JSONObject item=array.optJSONObject(loop);labels[loop]=item.optString("title",item.optString("url"));}new AlertDialog.Builder(this).setTitle(bookmarks?"Bookmarks":"History").setItems(labels,(dialog,choice)->{JSONObject item=array.optJSONObject(choice);if(item!=null)open(item.optString("url"));}).setNeutralButton(bookmarks?"Remove bookmark":"Clear history",(dialog,button)->{if(bookmarks){removeBookmarkDialog(array);}else new AlertDialog.Builder(this).setTitle("Clear browsing history?").setMessage("Remove the saved local history? Existing tabs and bookmarks remain open.").setPositiveButton("Clear",(confirm,choice)->{saveEntries("history",new JSONArray());Toast.makeText(this,"History cleared",Toast.LENGTH_SHORT).show();}).setNegativeButton("Cancel",null).show();}).setNegativeButton("Close",null).show();}
    /**
     * Works on the array snapshot shown to the user: it saves every entry except the chosen index.
     */
    void removeBookmarkDialog(JSONArray array){String[] labels=new String[array.length()];for(int loop=0;loop<array.length();loop++){JSONObject item=array.optJSONObject(loop);labels[loop]=item.optString("title",item.optString("url"));}new AlertDialog.Builder(this).setTitle("Remove bookmark").setItems(labels,(dialog,choice)->{JSONArray replacement=new JSONArray();for(int loop=0;loop<array.length();loop++)if(loop!=choice)replacement.put(array.optJSONObject(loop));saveEntries("bookmarks",replacement);Toast.makeText(this,"Bookmark removed",Toast.LENGTH_SHORT).show();}).setNegativeButton("Cancel",null).show();}
    /**
     * The toast reflects the new state: if tabs were on top (the default), they move to the
     * sidebar.
     */
    void toggleTabPosition(){boolean top=getPreferences(MODE_PRIVATE).getBoolean("tabs_top",true);getPreferences(MODE_PRIVATE).edit().putBoolean("tabs_top",!top).apply();refreshTabs();Toast.makeText(this,top?"Tabs in sidebar":"Tabs at top",Toast.LENGTH_SHORT).show();}
    /**
     * Rebuilt from scratch on every call. Titles longer than 15 characters become 14 characters
     * plus an ellipsis, the visible tab is marked with a dot, and an add button is appended. When
     * tabs_top is off, the strip is hidden and left empty.
     */
    void refreshTabs(){if(tabStrip==null)return;boolean top=getPreferences(MODE_PRIVATE).getBoolean("tabs_top",true);tabScroller.setVisibility(top?View.VISIBLE:View.GONE);tabStrip.removeAllViews();if(!top)return;for(int index=0;index<openPages.size();index++){WebView tab=openPages.get(index);String name=tab.getTitle();if(name==null||name.isEmpty())name=("Tab "+(index+1));if(name.length()>15)name=name.substring(0,14)+"…";Button item=button((tab==page?"● ":"")+name);item.setContentDescription("Switch to tab "+(index+1)+": "+name);tabStrip.addView(item,new LinearLayout.LayoutParams(d(130),d(46)));final int choice=index;item.setOnClickListener(view->selectTab(choice));}Button add=button("＋");add.setContentDescription("Open new tab");tabStrip.addView(add,new LinearLayout.LayoutParams(d(48),d(46)));add.setOnClickListener(view->addTab());}
    /**
     * One full Y-axis turn every 1150 ms, repeating indefinitely. Stopping cancels the animator
     * and resets rotation to 0 so the icon is not left part-way through a turn.
     */
    void setSamWorking(boolean working){if(samMotion==null)return;if(working){if(samAnimator==null){samAnimator=ObjectAnimator.ofFloat(samMotion,"rotationY",0f,360f);samAnimator.setDuration(1150);samAnimator.setRepeatCount(ValueAnimator.INFINITE);samAnimator.setInterpolator(new LinearInterpolator());}if(!samAnimator.isRunning())samAnimator.start();samMotion.setContentDescription("Guardian Sam active: checking page");}else{if(samAnimator!=null&&samAnimator.isRunning())samAnimator.cancel();samMotion.setRotationY(0f);samMotion.setContentDescription("Guardian Sam idle");}}
    /**
     * Added after the WebView in the same FrameLayout, so it is drawn over the page; the parent
     * check prevents adding it twice.
     */
    void showCockpit(int progress){if(cockpitLoading==null||browserFrame==null)return;cockpitLoading.setText("✦ FOREVER GUARDIAN COCKPIT\n🛡 SAM MONITORING\nLoading "+progress+"%\nYour browser, your data, your rules");if(cockpitLoading.getParent()==null)browserFrame.addView(cockpitLoading,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));cockpitLoading.setVisibility(View.VISIBLE);}
    /**
     * The overlay is detached as well as hidden, so the frame holds only the tab when nothing is
     * loading.
     */
    void hideCockpit(){if(cockpitLoading==null)return;cockpitLoading.setVisibility(View.GONE);if(cockpitLoading.getParent()==browserFrame)browserFrame.removeView(cockpitLoading);}
    /**
     * Out-of-range indices are ignored. Clearing the frame also drops the overlay; then the chosen
     * tab becomes page. Any asset URL shows as Forever Cockpit, and status reads, for example,
     * "Tab 2 of 3".
     */
    void selectTab(int index){if(index<0||index>=openPages.size())return;hideCockpit();browserFrame.removeAllViews();page=openPages.get(index);browserFrame.addView(page,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));String url=page.getUrl();address.setText(url==null?"":url.startsWith("file:")?"Forever Cockpit":url);status.setText("Tab "+(index+1)+" of "+openPages.size());refreshTabs();}
    /**
     * open loads HOME into the new tab because selectTab has already made it page.
     */
    void addTab(){WebView tab=createPage();openPages.add(tab);selectTab(openPages.size()-1);open(HOME);refreshTabs();}
    /**
     * The tab is detached, removed and destroyed before a new one is selected, and savedLinkTab is
     * cleared if it pointed there. Closing the only tab adds a fresh one. Closing index 2 of three
     * selects min(2, 1) = 1. A selected tab with no URL then loads HOME.
     */
    void closeCurrentTab(){int index=openPages.indexOf(page);if(index<0)return;hideCockpit();browserFrame.removeAllViews();openPages.remove(index);page.stopLoading();page.destroy();if(savedLinkTab!=null&&savedLinkTab==page)savedLinkTab=null;if(openPages.isEmpty())openPages.add(createPage());selectTab(Math.min(index,openPages.size()-1));if(page.getUrl()==null)open(HOME);refreshTabs();}
    /**
     * The current tab is pre-checked; picking a row switches tabs and closes the dialog.
     */
    void chooseTab(){String[] labels=new String[openPages.size()];for(int loop=0;loop<labels.length;loop++){String title=openPages.get(loop).getTitle();labels[loop]=(loop+1)+". "+(title==null||title.isEmpty()?"New tab":title);}new AlertDialog.Builder(this).setTitle("Open tabs").setSingleChoiceItems(labels,openPages.indexOf(page),(dialog,choice)->{selectTab(choice);dialog.dismiss();}).setPositiveButton("New tab",(dialog,button)->addTab()).setNeutralButton("Close current",(dialog,button)->closeCurrentTab()).setNegativeButton("Cancel",null).show();}
    /**
     * The dialog is dismissed before the action runs, so any dialog the action opens is not
     * stacked over the sidebar.
     */
    void addSideAction(LinearLayout parent,AlertDialog dialog,String label,Runnable action){Button item=button(label);item.setTextSize(15);item.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);item.setContentDescription(label);item.setMinHeight(d(50));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,d(52));params.setMargins(d(5),d(4),d(5),d(4));parent.addView(item,params);item.setOnClickListener(view->{dialog.dismiss();action.run();});}
    /**
     * The dialog is created before its items so each item can dismiss it. Tab names fall back from
     * title to URL to "New tab" and are cut to 34 characters plus an ellipsis when longer than 35.
     * The window is min(91% of screen width, 485 dp) wide, full height and left-aligned, which is
     * set after show.
     */
    void showSidebar(){ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);LinearLayout content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);content.setPadding(d(13),d(8),d(13),d(14));content.setBackgroundColor(0xff0b1230);scroll.addView(content);AlertDialog dialog=new AlertDialog.Builder(this).setTitle("☰ Forever Guardian").setView(scroll).setNegativeButton("Close",null).create();TextView tabsTitle=text("YOUR TABS • "+openPages.size(),16);tabsTitle.setTextColor(pink);content.addView(tabsTitle);addSideAction(content,dialog,"▣ Switch between open tabs",()->chooseTab());addSideAction(content,dialog,"⇄ Tabs: top bar / sidebar",()->toggleTabPosition());addSideAction(content,dialog,"＋ New tab • same website logins",()->addTab());addSideAction(content,dialog,"× Close current tab",()->closeCurrentTab());for(int index=0;index<openPages.size();index++){WebView tab=openPages.get(index);String name=tab.getTitle();if(name==null||name.isEmpty())name=tab.getUrl();if(name==null||name.isEmpty())name="New tab";if(name.length()>35)name=name.substring(0,34)+"…";final int choice=index;addSideAction(content,dialog,(index==openPages.indexOf(page)?"● ":"○ ")+(index+1)+". "+name,()->selectTab(choice));}TextView title=text("BRIGHTLOOM DESTINATIONS",16);title.setTextColor(pink);content.addView(title);String[][] links={{"🌌 Cockpit",HOME},{"🪐 Galaxy","https://livebuild.brightloom.example/"},{"🚶 Walkable","https://mall.brightloom.example/"},{"🤝 Pathways","https://pathways.brightloom.example/"},{"🛍 Store","https://app.brightloom.example/"},{"♾ Workers",AUTOMATION},{"🪪 Brightloom ID","https://login.brightloom.example/"},{"⚙ My ID dashboard","https://dashboard.brightloom.example/"}};for(String[] link:links)addSideAction(content,dialog,link[0],()->open(link[1]));TextView browserTitle=text("BROWSER CONTROLS",16);browserTitle.setTextColor(pink);content.addView(browserTitle);addSideAction(content,dialog,"♾ Forever Command Center • built in",()->open("https://chatgpt.com/"));addSideAction(content,dialog,"🌐 Set as default browser",()->requestDefaultBrowser());addSideAction(content,dialog,"★ Bookmark this page",()->saveBookmark());addSideAction(content,dialog,"★ Bookmarks",()->listEntries(true));addSideAction(content,dialog,"↺ History",()->listEntries(false));addSideAction(content,dialog,"⬇ Downloads",()->showDownloads());addSideAction(content,dialog,"⚙ Browser settings",()->showSettings());addSideAction(content,dialog,"🛡 Sam — audit current website and policies",()->scanTerms(false));addSideAction(content,dialog,"🪪 Brightloom ID sign in",()->open("https://login.brightloom.example/"));addSideAction(content,dialog,"⟳ Reload",()->page.reload());addSideAction(content,dialog,"⇩ Check for updates",()->updates());TextView recovery=text("Recovery release: previous Guardian Sam and browsing features restored. Advanced cloud sync, split view and password vault are temporarily disabled pending phone tests.",12);recovery.setTextColor(blue);content.addView(recovery);dialog.show();Window window=dialog.getWindow();if(window!=null){window.setLayout(Math.min((int)(getResources().getDisplayMetrics().widthPixels*0.91f),d(485)),WindowManager.LayoutParams.MATCH_PARENT);window.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);}}
    /**
     * On Android Q and later, when the browser role exists, it reports if the role is already held
     * or requests it with code 6301. Otherwise it opens default-apps settings, and if that fails
     * it shows the manual path.
     */
    void requestDefaultBrowser(){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){RoleManager roles=(RoleManager)getSystemService(ROLE_SERVICE);if(roles!=null&&roles.isRoleAvailable(RoleManager.ROLE_BROWSER)){if(roles.isRoleHeld(RoleManager.ROLE_BROWSER)){Toast.makeText(this,"Forever Guardian is already your default browser",Toast.LENGTH_LONG).show();return;}startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_BROWSER),6301);return;}}try{startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));}catch(Exception error){Toast.makeText(this,"Open Settings → Apps → Default apps → Browser",Toast.LENGTH_LONG).show();}}
    /**
     * Only the role request code 6301 produces a toast; other results are ignored.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==6301)Toast.makeText(this,result==Activity.RESULT_OK?"Default browser updated":"Default browser unchanged",Toast.LENGTH_LONG).show();}
    /**
     * Item ids 1–10 map to the same actions as the sidebar. Share acts only on HTTPS pages and
     * otherwise does nothing.
     */
    void showBrowserMenu(View anchor){PopupMenu menu=new PopupMenu(this,anchor);Menu items=menu.getMenu();items.add(0,1,1,"Tabs ("+openPages.size()+")");items.add(0,2,2,"New tab");items.add(0,3,3,"Bookmark this page");items.add(0,4,4,"Bookmarks");items.add(0,5,5,"History");items.add(0,6,6,"Check for updates");items.add(0,7,7,"Share page");items.add(0,8,8,"Downloads");items.add(0,9,9,"Settings");items.add(0,10,10,"Sam site audit");menu.setOnMenuItemClickListener(item->{switch(item.getItemId()){case 1:chooseTab();break;case 2:addTab();break;case 3:saveBookmark();break;case 4:listEntries(true);break;case 5:listEntries(false);break;case 6:updates();break;case 7:String url=page.getUrl();if(url!=null&&url.startsWith("https://")){Intent share=new Intent(Intent.ACTION_SEND);share.setType("text/plain");share.putExtra(Intent.EXTRA_TEXT,url);startActivity(Intent.createChooser(share,"Share page"));}break;case 8:showDownloads();break;case 9:showSettings();break;case 10:scanTerms(false);break;}return true;});menu.show();}
    /**
     * Each saved id is looked up in DownloadManager. A missing row, a failed query or a non-object
     * entry (id -1) leaves the status as Unknown. Tapping any row opens the system downloads
     * screen, not the file itself.
     */
    void showDownloads(){JSONArray array=entries("downloads");if(array.length()==0){new AlertDialog.Builder(this).setTitle("Downloads").setMessage("No downloads started in Forever Guardian yet.").setPositiveButton("OK",null).show();return;}String[] labels=new String[array.length()];DownloadManager manager=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);for(int loop=0;loop<array.length();loop++){JSONObject item=array.optJSONObject(loop);long id=item==null?-1:item.optLong("id",-1);String status="Unknown";try{Cursor cursor=manager.query(new DownloadManager.Query().setFilterById(id));if(cursor!=null)try{if(cursor.moveToFirst()){int value=cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));status=value==DownloadManager.STATUS_SUCCESSFUL?"Complete":value==DownloadManager.STATUS_FAILED?"Failed":value==DownloadManager.STATUS_RUNNING?"Downloading":value==DownloadManager.STATUS_PAUSED?"Paused":"Pending";}}finally{cursor.close();}}catch(Exception ignored){}labels[loop]=(item==null?"File":item.optString("title","File"))+" — "+status;}new AlertDialog.Builder(this).setTitle("⬇ Downloads").setItems(labels,(dialog,choice)->{JSONObject item=array.optJSONObject(choice);if(item==null)return;try{startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));}catch(Exception error){Toast.makeText(this,"Open Android Files → Downloads",Toast.LENGTH_LONG).show();}}).setPositiveButton("Close",null).show();}
    /**
     * Array order must match the switch cases. Deleting history also clears the current tab's back
     * and forward list.
     */
    void showSettings(){String[] items={"Default browser","JavaScript","Website storage","Third-party cookies","Sam site permissions","Downloads","Brightloom ID sign in","Clear browsing history","Tabs: top bar / sidebar"};new AlertDialog.Builder(this).setTitle("⚙ Browser settings").setItems(items,(dialog,choice)->{switch(choice){case 0:requestDefaultBrowser();break;case 1:toggleSetting("javascript","JavaScript",true);break;case 2:toggleSetting("storage","Website storage",true);break;case 3:toggleSetting("cookies","Third-party cookies",false);break;case 4:showSamPolicy();break;case 5:showDownloads();break;case 6:open("https://login.brightloom.example/");break;case 7:new AlertDialog.Builder(this).setTitle("Delete browsing history?").setPositiveButton("Delete",(confirm,button)->{saveEntries("history",new JSONArray());page.clearHistory();}).setNegativeButton("Cancel",null).show();break;case 8:toggleTabPosition();break;}}).show();}
    /**
     * Fallbacks must match the defaults in createPage (JavaScript on, storage on, third-party
     * cookies off) so the displayed state matches what new tabs get. A confirmed change is saved
     * and applied to every open tab.
     */
    void toggleSetting(String key,String label,boolean fallback){boolean value=getPreferences(MODE_PRIVATE).getBoolean("setting_"+key,fallback);new AlertDialog.Builder(this).setTitle(label).setMessage("Currently "+(value?"ON":"OFF")+". Change setting? Applies to newly opened tabs; current tab is updated where supported.").setPositiveButton(value?"Turn off":"Turn on",(dialog,button)->{boolean next=!value;getPreferences(MODE_PRIVATE).edit().putBoolean("setting_"+key,next).apply();for(WebView tab:openPages){if(key.equals("javascript"))tab.getSettings().setJavaScriptEnabled(next);if(key.equals("storage"))tab.getSettings().setDomStorageEnabled(next);if(key.equals("cookies"))CookieManager.getInstance().setAcceptThirdPartyCookies(tab,next);}}).setNegativeButton("Cancel",null).show();}
    /**
     * Only HTTPS URLs are offered. The page's user agent and the cookies for the URL go with the
     * request. The queued id, URL and last path segment are added to the downloads list, which has
     * no size cap. Any failure shows its message in a dialog.
     */
    void offerDownload(String url,String agent,String mime){if(url==null||!url.startsWith("https://")){Toast.makeText(this,"Only HTTPS downloads are supported",Toast.LENGTH_LONG).show();return;}new AlertDialog.Builder(this).setTitle("Download file?").setMessage("Save this file using Android Download Manager?\n"+Uri.parse(url).getHost()).setPositiveButton("Download",(dialog,button)->{try{DownloadManager.Request request=new DownloadManager.Request(Uri.parse(url));if(agent!=null&&!agent.isEmpty())request.addRequestHeader("User-Agent",agent);String cookie=CookieManager.getInstance().getCookie(url);if(cookie!=null&&!cookie.isEmpty())request.addRequestHeader("Cookie",cookie);if(mime!=null&&!mime.isEmpty())request.setMimeType(mime);request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);DownloadManager manager=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);long id=manager.enqueue(request);JSONArray downloads=entries("downloads");JSONObject item=new JSONObject();item.put("id",id);item.put("url",url);item.put("title",Uri.parse(url).getLastPathSegment());downloads.put(item);saveEntries("downloads",downloads);Toast.makeText(this,"Download queued",Toast.LENGTH_LONG).show();}catch(Exception error){new AlertDialog.Builder(this).setTitle("Download failed").setMessage(error.getMessage()).setPositiveButton("OK",null).show();}}).setNegativeButton("Cancel",null).show();}
    /**
     * Only VIEW intents with http or https data are handled; they go through browse, so plain HTTP
     * still prompts.
     */
    void openExternalIntent(Intent intent){if(intent==null||!Intent.ACTION_VIEW.equals(intent.getAction())||intent.getData()==null)return;String url=intent.getData().toString();if(url.startsWith("https://")||url.startsWith("http://"))browse(url);}
    /**
     * setIntent keeps getIntent current for later reads. compareVersions cuts each string at its
     * first character that is not a digit or dot, splits on dots and compares parts numerically,
     * treating missing parts as 0: "0.5" against "0.4.9-link-panel" returns positive, and "1.2.0"
     * against "1.2" returns 0. A version starting with a letter throws NumberFormatException,
     * which updates reports as a verification failure.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);openExternalIntent(intent);}int compareVersions(String newer,String older){String[] left=newer.split("[^0-9.]",2)[0].split("\\.");String[] right=older.split("[^0-9.]",2)[0].split("\\.");for(int j=0;j<Math.max(left.length,right.length);j++){int a=j<left.length?Integer.parseInt(left[j]):0;int b=j<right.length?Integer.parseInt(right[j]):0;if(a!=b)return Integer.compare(a,b);}return 0;}
    void browse(String raw){String q=raw.trim();if(q.isEmpty())return;if(!q.startsWith("https://")&&!q.startsWith("http://"))q=q.matches("(?i)^[a-z0-9.-]+\\.[a-z]{2,}(/.*)?$")?"https://"+q:"https://www.google.com/search?q="+Uri.encode(q);if(q.startsWith("http://")){String safeQuery=q;new AlertDialog.Builder(this).setTitle("Unencrypted connection").setMessage("This website does not use HTTPS. Continue anyway?").setPositiveButton("Continue",(dialog,button)->page.loadUrl(safeQuery)).setNegativeButton("Cancel",null).show();return;}open(q);}
    /**
     * Anything that is not HTTPS or a bundled asset only sets the status text. Denied HTTPS hosts
     * show the policy dialog instead of loading.
     */
    void open(String target){if(!target.startsWith("https://")&&!target.startsWith("file:///android_asset/")){status.setText("Unsafe navigation blocked");return;}if(target.startsWith("https://")&&isSamDenied(Uri.parse(target).getHost())){showSamPolicy(Uri.parse(target).getHost());return;}page.loadUrl(target);}
    /**
     * samHost gives the visible tab's lowercased host, or an empty string when there is none.
     * isSamDenied lowercases to match the keys showSamPolicy writes and returns true if the host
     * flag or the global flag is set.
     */
    String samHost(){String url=page==null?null:page.getUrl();String host=url==null?null:Uri.parse(url).getHost();return host==null?"":host.toLowerCase(Locale.US);}boolean isSamDenied(String host){if(host==null)return false;String clean=host.toLowerCase(Locale.US);return getPreferences(MODE_PRIVATE).getBoolean("sam_black_"+clean,false)||getPreferences(MODE_PRIVATE).getBoolean("sam_black_all",false);}
    /**
     * An empty host shows only an explanation. Forever stores Long.MAX_VALUE instead of now +
     * duration, because the addition would overflow to a negative time. Approving also clears the
     * host's deny flag, and denying also blanks the current tab. The status line reads
     * BLACKLISTED, Allowed (future or forever) or Not approved.
     */
    void showSamPolicy(){showSamPolicy(samHost());}void showSamPolicy(String site){String host=site.toLowerCase(Locale.US);if(host.isEmpty()){new AlertDialog.Builder(this).setTitle("SAM traffic controls").setMessage("Open an HTTPS website to set its permissions. This version controls main-page navigation, not all outbound connections.").setPositiveButton("OK",null).show();return;}String[] durations={"5 minutes","10 minutes","15 minutes","20 minutes","1 hour","2 hours","24 hours","Forever"};long[] ms={300000,600000,900000,1200000,3600000,7200000,86400000,Long.MAX_VALUE};long until=getPreferences(MODE_PRIVATE).getLong("sam_allow_"+host,0);String state=isSamDenied(host)?"BLACKLISTED":(until==Long.MAX_VALUE||until>System.currentTimeMillis()?"Allowed":"Not approved");String[] options={"Allow this site for a duration","Deny / blacklist this site","Remove site blacklist","Blacklist all sites (emergency)","Remove global blacklist","View current site policy"};new AlertDialog.Builder(this).setTitle("🛡 SAM — Data in/out: "+host).setItems(options,(dialog,choice)->{if(choice==0){new AlertDialog.Builder(this).setTitle("Approve "+host).setItems(durations,(approve,which)->{long duration=ms[which]==Long.MAX_VALUE?Long.MAX_VALUE:System.currentTimeMillis()+ms[which];getPreferences(MODE_PRIVATE).edit().putLong("sam_allow_"+host,duration).putBoolean("sam_black_"+host,false).apply();Toast.makeText(this,"SAM approval saved: "+durations[which],Toast.LENGTH_LONG).show();}).show();}else if(choice==1){getPreferences(MODE_PRIVATE).edit().putBoolean("sam_black_"+host,true).apply();page.loadUrl("about:blank");}else if(choice==2)getPreferences(MODE_PRIVATE).edit().remove("sam_black_"+host).apply();else if(choice==3)new AlertDialog.Builder(this).setTitle("Block every site?").setMessage("This will prevent top-level HTTPS navigation until you remove the global blacklist.").setPositiveButton("Block",(confirm,button)->getPreferences(MODE_PRIVATE).edit().putBoolean("sam_black_all",true).apply()).setNegativeButton("Cancel",null).show();else if(choice==4)getPreferences(MODE_PRIVATE).edit().remove("sam_black_all").apply();else new AlertDialog.Builder(this).setTitle("SAM policy: "+host).setMessage(state+"\n\nOnly top-level HTTPS navigation is controlled. Other browser requests, installed apps, and device-wide traffic are NOT intercepted. Approval duration is stored locally.").setPositiveButton("OK",null).show();}).show();}
    /**
     * Only a manual request reaches the auditor; an automatic call does nothing here.
     */
    void scanTerms(boolean automatic){if(samAuditor==null)return;if(!automatic)samAuditor.manual();}
    /**
     * A user-started check: the status line changes and a dialog appears for every outcome,
     * including errors.
     */
    void updates(){updates(false);}
    /**
     * Runs on a worker thread with 7 s connect and read timeouts and reads at most 15000 bytes of
     * the feed. A non-200 status, a missing version, or an apk_url outside the expected prefix all
     * become a "Cannot verify update" message. A version equal to or older than this build counts
     * as current. On the startup check, a dialog appears only when an update is found, so errors
     * stay silent. No dialog appears once the activity is destroyed.
     */
    void updates(boolean startup){if(!startup)status.setText("Checking Brightloom updates…");new Thread(()->{String found=null;String result;HttpURLConnection http=null;try{http=(HttpURLConnection)new URL(FEED).openConnection();http.setConnectTimeout(7000);http.setReadTimeout(7000);if(http.getResponseCode()!=HttpURLConnection.HTTP_OK)throw new IOException("Update feed HTTP "+http.getResponseCode());String body;try(InputStream input=http.getInputStream()){body=new String(input.readNBytes(15000),StandardCharsets.UTF_8);}JSONObject feed=new JSONObject(body);String next=feed.optString("version","");String link=feed.optString("apk_url","");if(!link.startsWith("https://app.brightloom.example/")||next.isEmpty())throw new IOException("Release feed not verified");if(VERSION.equals(next)||compareVersions(next,VERSION)<=0){result="Current version: "+VERSION;}else{result="Update available: "+next+". Android will ask you before installing. Verify release details.";found=link;}}catch(Exception error){result="Cannot verify update: "+error.getMessage();}finally{if(http!=null)http.disconnect();}final String link=found;final String message=result;runOnUiThread(()->{if(!isDestroyed()&&(!startup||link!=null))new AlertDialog.Builder(this).setTitle("Brightloom Update").setMessage(message).setPositiveButton(link==null?"OK":"Open update",(dialog,button)->{if(link!=null)startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(link)));}).setNegativeButton(link==null?"":"Cancel",null).show();});}).start();}
    /**
     * Back walks the visible tab's history first and falls through to default activity handling
     * when that history is empty.
     */
    @Override public void onBackPressed(){if(page!=null&&page.canGoBack())page.goBack();else super.onBackPressed();}
    /**
     * The pending startup update check is cancelled and the auditor and animator stop first, and
     * tabs are detached from the frame before each WebView is destroyed.
     */
    @Override protected void onDestroy(){startupCheck.removeCallbacksAndMessages(null);if(samAuditor!=null)samAuditor.close();if(samAnimator!=null)samAnimator.cancel();if(browserFrame!=null)browserFrame.removeAllViews();for(WebView tab:openPages){tab.stopLoading();tab.destroy();}super.onDestroy();}
}
