/*
 * Helpers around Play Billing and a net-payment lookup. The builders produce query and
 * billing-flow parameters for in-app products, and describePurchase formats an unacknowledged
 * purchase as text. verifyPurchase queues an asynchronous request for the net amount of a
 * PurchaseData. PurchaseVerifyCallback then hands that same object to the consumer, with revenue
 * filled in on a response, whether the request succeeds or fails.
 */
package purchase.billing

import app.di.ServiceLocator

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams

import io.torbemex.slotcom.features.purchase.model.NetPaymentResponse
import io.torbemex.slotcom.features.purchase.model.PurchaseData

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.Locale

object PurchaseVerifier {

    fun buildInAppParams(productId: String): QueryProductDetailsParams.Product {
        return QueryProductDetailsParams.Product.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .setProductId(productId)
            .build()
    }

    fun buildProductList(productDetailsList: List<ProductDetails>): List<BillingFlowParams.ProductDetailsParams> {
        // Only the first product is used, and an empty list throws IndexOutOfBoundsException.
        return listOf(buildProductParams(productDetailsList[0]))
    }

    fun describePurchase(purchase: Purchase?): String? {
        // Returns null for a missing or already acknowledged purchase. Only the first product id
        // is included, and the time is always written as null.
        return if (purchase != null && !purchase.isAcknowledged) {
            String.format(
                Locale.US,
                "{ OrderId : '%s', PackageName : '%s', ProductId : '%s', PurchaseTime : null, PurchaseState : %d , PurchaseToken: '%s', DeveloperPayload: '%s' }",
                purchase.orderId,
                purchase.packageName,
                purchase.products[0],
                purchase.purchaseState,
                purchase.purchaseToken,
                purchase.developerPayload
            )
        } else {
            null
        }
    }

    fun verifyPurchase(original: PurchaseData, dataConsumer: (PurchaseData) -> Unit) {
        val call = ServiceLocator
            .getNetPaymentApi
            .fetchNetPayment(original.originalPrice, original.currency, original.country)

        // enqueue returns at once, and the consumer is called later from the callback.
        call.enqueue(PurchaseVerifyCallback(original, dataConsumer))
    }

    private fun buildProductParams(productDetail: ProductDetails): BillingFlowParams.ProductDetailsParams {
        val builder = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetail)

        // An offer token is set only when subscription offers exist, taking the first one;
        // one-time products get none.
        if (productDetail.subscriptionOfferDetails != null) {
            builder.setOfferToken(productDetail.subscriptionOfferDetails!![0].offerToken)
        }

        return builder.build()
    }

    class PurchaseVerifyCallback(
            private val data: PurchaseData,
            private val dataConsumer: (PurchaseData) -> Unit
    ) : Callback<NetPaymentResponse> {

        override fun onFailure(call: Call<NetPaymentResponse>, t: Throwable) {
            // On a network failure the data passes through with its revenue unchanged.
            dataConsumer(data)
        }

        override fun onResponse(call: Call<NetPaymentResponse>, response: Response<NetPaymentResponse>) {
            val paymentResponse = response.body()
            // A missing body or a null netAmount sets revenue to 0.0.
            data.revenue = paymentResponse?.netAmount ?: 0.0

            dataConsumer(data)
        }
    }
}
