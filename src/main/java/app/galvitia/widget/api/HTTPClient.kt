package app.galvitia.widget.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Helper class for setting up an API client.
 */
public class HTTPClient {
    private var backingApiService: ApiService? = null
    /**
     * Built on first access and reused for later calls on this instance.
     */
    public val apiService: ApiService
        get() {
            if (backingApiService == null) {
                // KotlinJsonAdapterFactory lets Moshi map Kotlin classes by reflection, honouring
                // constructor defaults and non-null parameters.
                val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                // The system property "galvitia.api.url" points the client at another server.
                val retrofit = Retrofit.Builder()
                    .baseUrl(System.getProperty("galvitia.api.url") ?: "https://api.galvitia.app")
                    .addConverterFactory(
                        MoshiConverterFactory.create(moshi)
                    )
                    .build()

                backingApiService = retrofit.create(ApiService::class.java)
            }
            // not smart cast because the variable is not final
            return backingApiService ?: throw UninitializedPropertyAccessException("apiService")
        }
}
