/*
 * Maps one page of the server's history list: the "meta" paging block and that page's entries.
 * Gson fills the fields, and the getters return them unchanged.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HistoryPageResponse {

    @SerializedName("meta")
    private PageModel pageModel;
    @SerializedName("objects")
    private List<HistoryRemote> objects;

    public PageModel getPageModel() {
        return pageModel;
    }

    public List<HistoryRemote> getObjects() {
        return objects;
    }

    /**
     * The paging numbers as the server sends them; each int field reads 0 when its key is missing.
     */
    public static class PageModel {

        @SerializedName("limit")
        private int limit;
        @SerializedName("offset")
        private int offset;
        @SerializedName("total_count")
        private int totalCount;
        /**
         * Stays null when the JSON gives no "next" value.
         */
        @SerializedName("next")
        private String next;

        public int getLimit() {
            return limit;
        }

        public int getOffset() {
            return offset;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public String getNext() {
            return next;
        }
    }
}
