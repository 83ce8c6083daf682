package cz.talsator.massdkandroid.Rest;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Retrofit interface of the app list services: the families shown in the menu and on About.
 */
public interface EndpointInterface {
    /**
     * Both paths put the language before the app hash; swapped arguments still compile but ask for
     * something else.
     */
    @GET("apps/menu/{language}/{appHash}")
    Call<List<AppFamily>> getAppsForMenu(@Path("language") String language, @Path("appHash") String appHash);

    @GET("apps/about/{language}/{appHash}")
    Call<List<AboutAppFamily>> getAppsForAbout(@Path("language") String language, @Path("appHash") String appHash);
}
