/*
 * Reply model whose result is a nested object; the News list sits one level deeper, under
 * result.items.
 */
package com.dormerio.response;

import com.google.gson.annotations.Expose;
import com.dormerio.structure.News;

import java.util.List;

public class NewsResponseModel {

    @Expose
    public String error;

    @Expose
    public String success;

    @Expose
    public ResultContent result;

    public class ResultContent{
        @Expose
        public List<News> items;
    }
}
