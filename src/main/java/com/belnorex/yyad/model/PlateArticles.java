/*
 * Holds one page of a plate's articles: paging counters at the top and, in the nested Plate, its
 * header texts, image and the article list itself. Every field is a plain value with a getter and
 * setter, so any check of the counters or lists falls to the caller.
 */
package com.belnorex.yyad.model;

import java.util.List;

/** One page of a plate's articles, with the plate itself. */
public class PlateArticles {
    /**
     * These are the same three counters as in PageInfo, but this class is not a PageInfo, so
     * driving BaseRecyclerAdapter.setPageInfo needs them copied into one.
     */
    private int pageNow;
    private int totalCount;
    private int totalPage;
    /**
     * Null until setPlate is called, and the articles sit inside it, so reading a page's articles
     * needs a null check on both the plate and its list.
     */
    private Plate plate;

    public int getPageNow() {
        return pageNow;
    }

    public void setPageNow(int pageNow) {
        this.pageNow = pageNow;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public Plate getPlate() {
        return plate;
    }

    public void setPlate(Plate plate) {
        this.plate = plate;
    }

    /**
     * Static nested, so it is made without an enclosing PlateArticles; the same holds for Article.
     */
    public static class Plate {
        private String title;
        private String description;
        private String info;
        private String imageUrl;
        private List<Article> articles;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public List<Article> getArticles() {
            return articles;
        }

        public void setArticles(List<Article> articles) {
            this.articles = articles;
        }

        public static class Article {
            private String title;
            private String description;
            /**
             * The date stays a string, returned as stored, so its format is whatever was set.
             */
            private String date;
            private String imageUrl;
            /**
             * The link the article opens, kept apart from its imageUrl.
             */
            private String url;
            /**
             * An int, so it reads 0 when never set.
             */
            private int viewCount;

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getDescription() {
                return description;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            public String getDate() {
                return date;
            }

            public void setDate(String date) {
                this.date = date;
            }

            public String getImageUrl() {
                return imageUrl;
            }

            public void setImageUrl(String imageUrl) {
                this.imageUrl = imageUrl;
            }

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public int getViewCount() {
                return viewCount;
            }

            public void setViewCount(int viewCount) {
                this.viewCount = viewCount;
            }
        }
    }
}
