/*
 * Retrofit contract with one PUT call. Its path is given per call and inserted without escaping
 * because encoded is true. It sends a String body with JSON headers and decodes the reply into
 * AllResponse.
 */
package com.welvera.domoveav2.widgets.utility;

import com.welvera.domoveav2.widgets.model.AllResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface ApiInterface {

    String LOGIN = "/system/http/login";

    @Headers({
            "Accept: application/json",
            "Content-type: application/json",
    })
    @PUT("{url_name}")
    Call<AllResponse> getResponse(@Body String body, @Path(value = "url_name", encoded = true) String getUrl);

}
