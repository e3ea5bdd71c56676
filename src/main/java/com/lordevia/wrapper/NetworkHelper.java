/*
 * Builds a Retrofit client at the static baseUrl with Gson conversion. It exposes two POST
 * endpoints that send log events as SBEvent JSON.
 */
package com.lordevia.wrapper;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class NetworkHelper {

    /**
     * Read only when the constructor runs, so a change affects only helpers built afterwards.
     */
    public static String baseUrl = "http://127.0.0.1:8080/";

    public Api api;

    public NetworkHelper() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        api = retrofit.create(Api.class);
    }

    public interface Api {
        @POST("log/send")
        Call<ResponseBody> logSend(@Body SBEvent event);

        @POST("log/receive")
        Call<ResponseBody> logReceive(@Body SBEvent event);
    }
}
