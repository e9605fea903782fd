/*
 * Declares the three Retrofit endpoints. Each returns a Call that the caller must execute. The
 * paths begin with "/", so they resolve against the root of the base URL.
 */
package app.galvitia.widget.api

import app.galvitia.widget.model.CleanReponse
import app.galvitia.widget.model.Schedule
import app.galvitia.widget.model.TokenRequest
import app.galvitia.widget.model.TokenResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {
    @POST("/oauth/token")
    fun login(@Body request: TokenRequest): Call<TokenResponse>

    @GET("/v1/profiles/me/today_schedule")
    fun fetchSchedules(@Header("Authorization") accessToken: String): Call<Schedule>

    /**
     * The task id is substituted into the path. The Authorization value is passed through
     * unchanged.
     */
    @GET("/v1/tasks/{taskId}/clean")
    fun setClean(@Header("Authorization") accessToken: String, @Path("taskId") taskId: String): Call<CleanReponse>
}
