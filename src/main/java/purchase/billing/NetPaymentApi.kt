/*
 * Retrofit service with one GET call that sends amount, currency and country as query parameters
 * and returns a NetPaymentResponse.
 */
package purchase.billing

import io.torbemex.slotcom.features.purchase.model.NetPaymentResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface NetPaymentApi {
    @GET("/payments/net/play-store")
    fun fetchNetPayment(
        @Query("amount") amount: Double,
        @Query("currency") currency: String,
        @Query("country") country: String
    ): Call<NetPaymentResponse>
}
