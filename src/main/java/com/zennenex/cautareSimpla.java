/*
 * Looks up one repair record for the query passed in the launching intent's "cautare" extra and
 * displays it. onCreate checks the query and calls Initialize, which tests connectivity through
 * Net and starts HttpAsyncTask. That task shows pdd, fetches the response body with GET on a
 * worker thread, and in onPostExecute either raises Alerta with error colours or fills the text
 * views from the JSON array and starts Poza to load the picture. Inapoi returns to Default and is
 * shared by the back arrow, the back key and the dialog's positive button. The views, pdd and the
 * bitmap field are shared between the activity and the nested tasks, so the tasks rely on onCreate
 * having assigned them first.
 */
package com.zennenex;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class cautareSimpla extends AppCompatActivity {
    /**
     * Base endpoint of the search; Initialize appends the encoded query as the qr parameter.
     */
    private static final String LINKER = "https://app.service.example/reparatii/cautareSimpla.php";
    ImageView butonInapoi;
    TextView detalii;
    TextView stare;
    TextView data;
    TextView garantie, titlu;
    Net Retea;
    LinearLayout linear;
    String  regexStr = "^[0-9]*$";
    /**
     * Applied both to pdd and, through a ContextThemeWrapper, to the dialogs built in Alerta.
     */
    private final int DIALOG_THEME_STYLE = android.R.style.Theme_DeviceDefault_Light_Dialog;
    private ProgressDialog pdd;
    Toolbar toolbar;
    RelativeLayout tool;
    /**
     * Holds the last decoded picture; Poza writes it and returns it, so when a download throws,
     * the value returned is whatever the field already held, which is null on the first run.
     */
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cautares);
        // Built with the application context; only its Internet() check is used here, in
        // Initialize.
        Retea = new Net(getApplicationContext());
        butonInapoi = (ImageView) findViewById(R.id.inapoi);
        detalii = (TextView) findViewById(R.id.textView1);
        stare = (TextView) findViewById(R.id.textView2);
        data = (TextView) findViewById(R.id.textView3);
        garantie = (TextView) findViewById(R.id.textView4);
        titlu = (TextView) findViewById(R.id.ToolBarTitle);
        linear = (LinearLayout) findViewById(R.id.linearMain);
        tool = (RelativeLayout) findViewById(R.id.tool);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        Bundle extras = getIntent().getExtras();

        // The ProgressDialog constructor that takes a theme is used only from API 11, with the
        // default style below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            pdd = new ProgressDialog(this, DIALOG_THEME_STYLE);
        } else {
            pdd = new ProgressDialog(this);
        }
        Window window=getWindow();
        // setStatusBarColor exists only from API 21, so older devices hide the status bar with
        // full-screen mode instead of recolouring it.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.navigare));
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Without extras nothing is searched and the screen stays as laid out. The query must be
        // longer than 3 characters after trimming: "abc " trims to length 3 and is rejected, while
        // "abcd" passes, and the untrimmed string is what gets sent.
        if (extras != null) {
            String qr = extras.getString("cautare");
            if (qr.trim().length()>3) {
                Initialize(qr);
            } else {
                Toast.makeText(this, "Cuvânt căutare invalid.", Toast.LENGTH_SHORT).show();
                // Blocks the calling thread for one second before returning to Default.
                SystemClock.sleep(1000);
                Inapoi();
            }
        }
        // The back arrow is wired in every branch, including after a rejected query or an offline
        // failure.
        butonInapoi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Inapoi();
            }
        });
    }

    private void Initialize(String qr) {
        Window window=getWindow();
        // The query is HTML-escaped here and URL-encoded below, so "a&b" becomes "a&amp;b" and is
        // then sent as "a%26amp%3Bb"; a space becomes "+".
        String cod = TextUtils.htmlEncode(qr);
        // When offline, no request is made; the toast and dialog are shown and the bars turn to
        // the error colours.
        if (!Retea.Internet()) {
            Toast.makeText(this, "Nu există conexiune de internet. ", Toast.LENGTH_SHORT).show();
            Alerta("Nu ești conectat la internet.");
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(getResources().getColor(R.color.eroare_titlu));
                window.setNavigationBarColor(getResources().getColor(R.color.eroare_titlu));
            }
            tool.setBackgroundColor(getResources().getColor(R.color.eroare_toolbar));
        }
        else {
            // Only configures the spinner; it is shown in onPreExecute and dismissed in
            // onPostExecute.
            pdd.setMessage("Se caută...");
            pdd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdd.setCancelable(false);
            try {
                // UTF-8 is a charset every Java platform must support, so the catch below is not
                // reached in practice.
                new HttpAsyncTask().execute(LINKER + "?qr=" + URLEncoder.encode(cod, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch. Its negative button only
     * finishes this activity, and its positive button goes through Inapoi to Default.
     */
    private void Alerta(String text) {
        AlertDialog.Builder dialog;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, DIALOG_THEME_STYLE));
        } else {
            dialog = new AlertDialog.Builder(this);
        }
        dialog.setTitle(text);
        dialog.setInverseBackgroundForced(true);
        dialog.setCancelable(false);

        dialog.setNegativeButton("închide", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        dialog.setPositiveButton("căutare", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Inapoi();
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Waits 100 ms, then brings Default forward with CLEAR_TOP, which finishes anything above it,
     * and finishes this activity.
     */
    private void Inapoi() {
        SystemClock.sleep(100);
        Intent intent=new Intent(cautareSimpla.this, Default.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Blocking call, run only from doInBackground on a worker thread. It waits one second, sends a
     * GET and returns the whole body. Any exception is swallowed and yields "". Because "" has
     * length 0, which is at most 100, onPostExecute then shows the retry message; a null body
     * stream gives the short literal, which takes the same path.
     */
    public static String GET(String url) {
        InputStream inputStream;
        String result = "";
        SystemClock.sleep(1000);
        try {

            // create HttpClient
            HttpClient httpclient = new DefaultHttpClient();
            // Every request carries this fixed user-agent value.
            httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "zmgnTniA9nWS3+l1e3qMSpGJaJUrkYTTspHr5kyeuzY=");
            // make GET request to the given URL
            HttpResponse httpResponse = httpclient.execute(new HttpGet(url));

            // receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            // convert inputstream to string
            if (inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Nu merge!";

        } catch (Exception e) {
        }

        return result;
    }

    /**
     * readLine drops line terminators and the lines are joined with no separator, so a body split
     * over several lines reaches the JSON parser as one line; JSON treats newlines as whitespace,
     * so it still parses. The stream is closed in finally even when a read fails.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            inputStream.close();
        }
        return result;

    }

    /**
     * The back key goes through Inapoi instead of the default finish, so Default is brought
     * forward rather than whatever lies beneath this screen.
     */
    @Override
    public void onBackPressed() {
       Inapoi();
    }

    /**
     * As an inner class the task reads and changes the activity's views, pdd and bitmap; its pre-
     * and post-execute callbacks run on the main thread.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdd.show();
        }
        @Override
        protected String doInBackground(String... urls) {

            // Only the first URL passed to execute is fetched.
            return GET(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {

            pdd.dismiss();
            // The exact body "ERR0" gives the no-results message; any other body of 100 characters
            // or fewer, including "" from a failed GET, gives the retry message. Only bodies
            // longer than 100 characters are parsed as JSON.
            if (result.equals("ERR0") || result.length() <= 100) {
                Alerta(result.equals("ERR0") ? "Nu există rezultate." : "Căutarea nu a reușit. Încearcă din nou.");
                Window window=getWindow();

                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(getResources().getColor(R.color.eroare_titlu));
                    window.setNavigationBarColor(getResources().getColor(R.color.eroare_titlu));
                }
                tool.setBackgroundColor(getResources().getColor(R.color.eroare_toolbar));
                toolbar.setBackgroundColor(getResources().getColor(R.color.eroare_toolbar));

            } else {
                linear.setVisibility(View.VISIBLE);
                // Loaded once and restarted on the container after each record is written.
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left);
                Window window=getWindow();
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(getResources().getColor(R.color.ok_titlu));
                    window.setNavigationBarColor(getResources().getColor(R.color.ok_titlu));
                }
                tool.setBackgroundColor(getResources().getColor(R.color.ok_toolbar));
                toolbar.setBackgroundColor(getResources().getColor(R.color.ok_toolbar));

                try {
                    JSONArray array = new JSONArray(result);
                    // Every element writes to the same views, so with several records the text
                    // left on screen is the last one's, and each element starts its own Poza
                    // download.
                    for (int i=0; i<array.length(); i++) {
                        JSONObject obj = (JSONObject) array.get(i);    //figuram ce sa afiseaza pe i  -> obiectele returnate din JSON array
                        titlu.setText(obj.getString("televizor"));
                        new Poza().execute(obj.getString("imagine"));
                        String mesaj="Client: <b>"+TextUtils.htmlEncode(obj.getString("client"))+"</b><br>Telefon: <a href='tel:"+TextUtils.htmlEncode(obj.getString("telefon"))+"'><b>"+TextUtils.htmlEncode(obj.getString("telefon"))+"</b></a>";
                        // The cost line is added only when the value is longer than one character:
                        // "0" is left out, while "50" is shown as "50 RON".
                        if (obj.getString("cost").length()>1) {
                            mesaj+="<br>Cost reparație: <b>"+TextUtils.htmlEncode(obj.getString("cost"))+" RON</b>";
                            detalii.setText(Html.fromHtml(mesaj));
                        } else {
                            detalii.setText(Html.fromHtml(mesaj));
                        }
                        // Status priority: a repair text longer than 5 characters is shown as is,
                        // otherwise a finding value longer than 5 characters gives a fixed label,
                        // otherwise the in-progress label.
                        if (obj.getString("reparatie").length() > 5) {
                            stare.setText(obj.getString("reparatie"));
                        } else if (obj.getString("constatare").length() > 5) {
                            stare.setText("Doar constatare");
                        } else {
                            stare.setText("În curs...");
                        }

                        // The date uses the same priority, preferring the repair date over the
                        // finding date.
                        if (obj.getString("data_reparare").length() > 5) {
                            data.setText(Html.fromHtml("Data reparației: <b>"+TextUtils.htmlEncode(obj.getString("data_reparare"))+"</b>"));
                        } else if (obj.getString("constatare").length()>5){
                            data.setText(Html.fromHtml("Data constatării: <b>" + TextUtils.htmlEncode(obj.getString("constatare"))+"</b>"));
                        } else {
                            data.setText(Html.fromHtml("Data constatării: în curs..."));
                        }

                        // garantie is read as Unix seconds. The current time in milliseconds keeps
                        // its first 10 digits, so 1700000000123 becomes 1700000000 and the two are
                        // compared in seconds. A later expiry is multiplied back to milliseconds
                        // and turned into a remaining-time label by parseDate.
                        if (obj.getString("garantie").length() > 5) {
                            long d = Long.parseLong(obj.getString("garantie"));
                            long cd = Long.parseLong(String.valueOf(new Date().getTime()).substring(0,10));

                            if (d > cd) {
                                long finish = d*1000;

                                String expiry = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(finish));
                                garantie.setText(Html.fromHtml("Garanție rămasă: <b>" + parseDate(expiry)+"</b>"));
                                garantie.setTextColor(getResources().getColor(R.color.ok_titlu));
                                garantie.setBackgroundResource(R.drawable.garantie);
                            } else {
                                garantie.setText("Garanție expirată.");
                                garantie.setTextColor(Color.RED);
                                garantie.setBackgroundResource(R.drawable.faragarantie);
                            }
                        } else {
                            // The view is hidden here, so the text and colours set with it are not
                            // visible unless something shows it again.
                            garantie.setVisibility(View.GONE);
                            garantie.setText("Fără nicio garanție.");
                            garantie.setTextColor(Color.RED);
                            garantie.setBackgroundResource(R.drawable.faragarantie);
                        }

                        linear.startAnimation(animation);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Expects "dd-MM-yyyy HH:mm:ss". If dt cannot be parsed, date stays 0 and the epoch is
         * compared instead. Both the target and now are formatted and parsed back in the same
         * pattern, so milliseconds drop out before the difference is taken.
         */
        public String parseDate(String dt) {

            if (dt.equalsIgnoreCase("")) return "";
            long date = 0;
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            try {
                Date mDate = sdf.parse(dt);
                date = mDate.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String sd = "dd-MM-yyyy HH:mm:ss";

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(sd);
            String now = simpleDateFormat.format(new Date());

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(date); // date in milliseconds
            dt = simpleDateFormat.format(cal.getTime());

            Date date1 = null, date2 = null;

            try {
                date2 = simpleDateFormat.parse(now);
                date1 = simpleDateFormat.parse(dt);

                // The absolute value makes past and future dates give the same positive
                // difference.
                long difference = Math.abs(date2.getTime() - date1.getTime());
                // The difference is split into whole days, hours, minutes and seconds, each unit
                // taking the remainder of the previous one.
                long days = difference / (24 * 60 * 60 * 1000);
                difference = difference % (24 * 60 * 60 * 1000);
                long hours = difference / (60 * 60 * 1000);
                difference = difference % (60 * 60 * 1000);
                long minutes = difference / (60 * 1000);
                difference = difference % (60 * 1000);
                long seconds = difference / 1000;
                difference = difference % 1000;
                if (days != 0) {
                    // Day ranges map to month labels, with the first match winning where ranges
                    // overlap: 100 days gives "3 luni", 113 days also gives "3 luni" rather than
                    // "4 luni", and 40 days falls through to "40 zile".
                    if (days > 29 && days <= 35)
                        return "o lună";
                    else if (days > 58 && days <= 75)
                        return "2 luni";
                    else if (days > 89 && days <= 116)
                        return "3 luni";
                    else if (days > 111 && days <= 145)
                        return "4 luni";
                    else if (days > 149 && days <= 174)
                        return "5 luni";
                    else if (days > 179 && days <= 203)
                        return "6 luni";

                    return String.valueOf(days) + " zile";
                } else if (hours != 0) {
                    return String.valueOf(hours) + " ore";
                } else if (minutes != 0) {
                    return String.valueOf(minutes) + " minute";
                } else if (seconds < 0) {
                    return "garantie expirată.";
                }
            } catch (ParseException e1) {
                e1.printStackTrace();

            }
            // Returned when the difference is under one minute, and when a date cannot be parsed.
            return "now";
        }

        /**
         * Downloads and decodes the picture on a worker thread; onPostExecute runs on the main
         * thread and shows the image, or a bundled drawable when decoding gave null.
         */
        private class Poza extends AsyncTask<String, String, Bitmap> {

            protected Bitmap doInBackground(String... args) {
                // try-with-resources closes the stream, and any failure, including a content
                // object that is not an InputStream, lands in the catch below.
                try (InputStream in = (InputStream)new URL(args[0]).getContent()) {
                    bitmap = BitmapFactory.decodeStream(in);

                } catch (Exception e) {

                    e.printStackTrace();
                }
                return bitmap;
            }

            protected void onPostExecute(Bitmap image) {
                // The image view is looked up on each completion because the task does not hold a
                // reference to it.
                ImageView img = (ImageView) findViewById(R.id.imagine);
                if(image != null){
                    img.setImageBitmap(image);

                }else{
                    img.setImageResource(R.drawable.samsung_t22e390ew);

                }
            }
        }
    }
}
