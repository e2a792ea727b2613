/*
 * Data holder for one news article with public fields plus accessors; NewsAdapter reads the title,
 * publishedAt, description, imageUrl and url to fill each row and open its page.
 */
package dailyweather.forecast.weatherlive.activities;

public class NewsItem {
    public String description;
    public String title;
    public String url;
    public String imageUrl;
    public String publishedAt;
    /**
     * Has a setter but no getter, so author can only be read through the public field.
     */
    public String author;
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }

    public String getTitle() {
        return title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
