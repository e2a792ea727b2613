/*
 * Downloads news articles over HTTP, parses the JSON into NewsItem objects and shows them in a
 * ListView through NewsAdapter. FetchArticlesTask shows a non-cancellable progress dialog, runs
 * fetchArticles off the main thread, then dismisses the dialog and sets the adapter. fetchArticles
 * replaces the articles field before any network work, so onPostExecute never finds it null.
 */
package dailyweather.forecast.weatherlive.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;

import dailyweather.forecast.weatherlive.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends Activity {
    ListView newsList;
    ArrayList<NewsItem> articles;
    ImageView newsImage;
    private ProgressDialog progressDialog;
    Context context = this;

    private void fetchArticles() {
        HttpResponse httpResponse = null;

        HttpClient httpClient = new DefaultHttpClient();

        // Builds the query for the google-news source sorted by top; the whole response body is
        // then read into one string.
        HttpGet httpGet = new HttpGet(AdConfig.newsUrl + "?source=google-news&sortBy=top&apiKey=YOUR_API_KEY");
        articles = new ArrayList<NewsItem>();
        try {
            // Network errors are logged and leave the list empty.
            httpResponse = httpClient.execute(httpGet);
            HttpEntity entity = httpResponse.getEntity();
            String response = EntityUtils.toString(entity);

            // The full body is logged at error level.
            Log.e("Response : ", "" + response);

            // On this early return the finally block still shuts down the connection manager.
            if (response == null || response.length() == 0) {
                return;
            }

            try {
                JSONObject page = new JSONObject(response);
                String status = page.getString("status");
                // Any status other than "ok" leaves the list empty without an error. A
                // JSONException partway through the loop keeps the articles already added.
                if (status.equals("ok")) {
                    JSONArray articlesArray = page.getJSONArray("articles");

                    for (int i = 0; i < articlesArray.length(); i++) {
                        JSONObject articleInfo = articlesArray.getJSONObject(i);
                        // optString gives "" for an absent field, so the article is still listed.
                        String author = articleInfo.optString("author");
                        String title = articleInfo.optString("title");
                        String description = articleInfo.optString("description");
                        String url = articleInfo.optString("url");
                        String imageUrl = articleInfo.optString("urlToImage");
                        String publishedAt = articleInfo.optString("publishedAt");

                        NewsItem article = new NewsItem();
                        article.setAuthor(author);
                        article.setTitle(title);
                        article.setDescription(description);
                        article.setUrl(url);
                        article.setImageUrl(imageUrl);
                        article.setPublishedAt(publishedAt);
                        articles.add(article);

                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return, and releases the client's
            // connections.
            httpClient.getConnectionManager().shutdown();
        }
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        newsList = (ListView) findViewById(R.id.lv);
        newsImage = (ImageView) findViewById(R.id.img_news);
        new FetchArticlesTask().execute();
    }


    /**
     * Takes no parameters and returns nothing. The result travels through the articles field,
     * written in doInBackground and read in onPostExecute on the main thread.
     */
    private class FetchArticlesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is created here, which AsyncTask runs before doInBackground, so the
            // isShowing check in onPostExecute always has a dialog.
            progressDialog = new ProgressDialog(NewsActivity.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();


        }

        @Override
        protected Void doInBackground(Void... params) {
            fetchArticles();
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();

            }

            // If articles is empty, the list simply shows no rows.
            newsList.setAdapter(new NewsAdapter(NewsActivity.this, articles));


        }


    }

}
