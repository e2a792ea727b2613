/*
 * Turns a list of news items into list rows: each row is inflated fresh and filled with the title,
 * date, description and a Glide-loaded image. An ad container shows on every fifth row after the
 * first. Tapping a row starts Activity_NewsPage with the item's url in the "url" extra.
 */
package dailyweather.forecast.weatherlive.activities;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import dailyweather.forecast.weatherlive.R;

import java.util.ArrayList;

public class NewsAdapter extends BaseAdapter {

    // Declare variables
    Context context;
    private LayoutInflater inflater = null;
    ArrayList<NewsItem> newsItems;
    String selectedUrl;

    /**
     * Keeps a reference to the caller's list rather than a copy, so changes to that list show
     * after the adapter is notified.
     */
    public NewsAdapter(NewsActivity activity, ArrayList<NewsItem> items) {
        newsItems = items;
        context = activity;

        // Layout inflater to call external xml layout ()
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return newsItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position index itself, not the NewsItem; code that needs the item must index
        // newsItems.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        View vi = convertView;

        // convertView is not reused: every call builds a new holder and inflates a new row.
        holder = new ViewHolder();
        vi = inflater.inflate(R.layout.list_item_news, null);


        holder.adContainer = (LinearLayout) vi.findViewById(R.id.ad);
        holder.adContainer.setVisibility(View.GONE);

        // Example: positions 5, 10 and 15 show the ad container; position 0 passes 0 % 5 == 0 but
        // fails position > 0, so it stays hidden.
        if (position > 0 && position % 5 == 0) {
            {
                holder.adContainer.setVisibility(View.VISIBLE);
            }
        } else {
            holder.adContainer.setVisibility(View.GONE);
        }

        holder.image = (ImageView) vi.findViewById(R.id.img_news);
        holder.title = (TextView) vi.findViewById(R.id.title);
        holder.publishedAt = (TextView) vi.findViewById(R.id.publishedAt);
        holder.description = (TextView) vi.findViewById(R.id.description);

        holder.title.setText(newsItems.get(position).getTitle());
        holder.publishedAt.setText(newsItems.get(position).getPublishedAt());
        holder.description.setText(newsItems.get(position).getDescription());

        // Glide loads the image asynchronously and sets it on the ImageView when ready.
        Glide.with(context).load(newsItems.get(position).getImageUrl()).into(holder.image);

        vi.setOnClickListener(new View.OnClickListener() {


            public void onClick(View view) {


                Intent intent = new Intent(context, Activity_NewsPage.class);
                // Read at click time from the captured position, so selectedUrl ends up holding
                // the url of the last tapped row.
                selectedUrl = newsItems.get(position).getUrl();
                intent.putExtra("url", selectedUrl);
                context.startActivity(intent);
                Log.e("Url: ", "Clicked to go to " + selectedUrl.toString());


            }
        });

        return vi;
    }


    /**
     * Groups a row's views; here it lives only for the duration of one getView call.
     */
    public class ViewHolder {
        TextView title;
        TextView description;
        TextView publishedAt;
        ImageView image;
        LinearLayout adContainer;
    }
}
