/*
 * Builds the single Retrofit client that the API interfaces share, and keeps login tokens and the
 * saved user name in SharedPreferences. Every request passes tokenInterceptor, which adds the
 * stored token as a "token" header unless the URL is a login, captcha, verify or register
 * endpoint. It then passes errorCodeInterceptor, which parses each response body as an error
 * object. On code "106" it refreshes the tokens through UserApi and resends the request, on "104"
 * it opens the login screen, and on "501" or "502" it reloads the contact timestamp and resends
 * form requests with a timestamp field. The interceptors and the token methods share the
 * "token_info" preferences file.
 */
package com.evdara.api

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.evdara.LoginActivity
import com.evdara.WotuApplication
import com.evdara.base.VoltooHelper
import com.evdara.base.optInt
import com.evdara.base.startActivity
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class VoltooApi {

    /**
     * Read once per instance; the system property "api.host" overrides the default base URL for
     * the main Retrofit and for the refresh and contact clients.
     */
    val host: String = System.getProperty("api.host") ?: "https://api.example"

    /**
     * Each call builds a new OkHttpClient with tokenInterceptor first, so its proceed reaches
     * errorCodeInterceptor with the token header already set. The extra clients built here for
     * token refresh and contact loading run through the same two interceptors.
     */
    private fun createClient(): OkHttpClient {
        return OkHttpClient.Builder().retryOnConnectionFailure(true)
            .addInterceptor(tokenInterceptor)
            .addInterceptor(errorCodeInterceptor)
            .build()
    }

    private val tokenInterceptor = Interceptor {

        println("============= tokenInterceptor")
        val request = it.request()
        val requestUrlString = request.url().toString()

        if (isNeedToken(requestUrlString)) {
            val token = getToken()
            // The token is empty if it was never saved, was cleared by clearToken, or there is no
            // application context; the login screen opens, but the request is still sent without a
            // token.
            if (TextUtils.isEmpty(token)) {
                println("tokenInterceptor token is empty with go login activity $requestUrlString")
                startActivity(LoginActivity::class.java)
                it.proceed(request)
            } else {
                println("tokenInterceptor to add token url:$requestUrlString")

                if (request.body() is FormBody) {
                    val oldFormBody = request.body() as FormBody
                    // For an empty form, size() - 1 is -1, so 0..-1 is an empty range and nothing
                    // is logged.
                    for (i in 0..(oldFormBody.size() - 1)) {
                        println("tokenInterceptor body ${oldFormBody.encodedName(i)}")
                    }
                }

                // header() replaces any existing "token" header instead of adding a second one.
                val newRequest = request.newBuilder()
                        .url(request.url())
                        .headers(request.headers())
                        .header("token", token)
                        .build()
                it.proceed(newRequest)
            }
        } else {
            println("tokenInterceptor no token $requestUrlString")
            it.proceed(request)
        }
    }

    private val errorCodeInterceptor = Interceptor {
        println("============= errorCodeInterceptor")
        val request = it.request()
        val response = it.proceed(request)
        val responseBody = response.body()

        // A body can be read only once, so its text is kept here and used to rebuild the response
        // at every exit that returns the original response.
        val responseString = responseBody?.string()?:""

        println("errorCodeInterceptor responseString $responseString")
        var error : ErrorCode? = null
        try {
            // Non-JSON text throws and is caught, and Gson returns null for an empty string; in
            // both cases error stays null and the response passes through unchanged.
            error = Gson().fromJson(responseString, ErrorCode::class.java)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        if(error != null) {
            println("errorCodeInterceptor error code $error")
            if (error.code == "106") {
                // Token expired: refresh it and retry the request with the new token
                val refreshToken = getRefreshToken()
                println("errorCodeInterceptor refresh token 106")

                // With no refresh token the login screen opens and the original response is
                // returned with its body rebuilt.
                if(TextUtils.isEmpty(refreshToken)) {
                    startActivity(LoginActivity::class.java)
                    return@Interceptor response.newBuilder()
                            .body(ResponseBody.create(responseBody!!.contentType(),responseString))
                            .build()
                }

                val tokenRefreshApi = Retrofit.Builder()
                        .client(createClient())
                        .baseUrl(host)
                        .build()
                        .create(UserApi::class.java)

                // Runs synchronously on the interceptor's thread, with the literal sent as the
                // nonsense field.
                val r = tokenRefreshApi.refreshToken(refreshToken, "v3.0.4").execute()

                val res = r.body()?.string()

                println("errorCodeInterceptor get refresh new token res")

                try {
                    // A missing body leaves res null, which throws here; any failure is caught,
                    // and control falls through to return the original response.
                    val json = JSONObject(res!!)
                    val token = json.getString("token")
                    val refreshToken = json.getString("refresh_token")

                    WotuApplication.context!!
                            .getSharedPreferences("token_info", Context.MODE_PRIVATE)
                            .edit()
                            .putString("token", token)
                            .putString("refresh_token", refreshToken)
                            .apply()
                    println("errorCodeInterceptor save toke")

                    val oldRequest = it.request()
                    // it.request() is the request as it reached this interceptor, which already
                    // carries the old token header; header() overwrites it with the new token.
                    val newRequest = oldRequest.newBuilder()
                            .url(oldRequest.url())
                            .headers(oldRequest.headers())
                            .header("token", token)
                            .build()
                    return@Interceptor it.proceed(newRequest)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            } else if (error.code == "104") {
                startActivity(LoginActivity::class.java)
            } else if (TextUtils.equals("501", error.code) || TextUtils.equals("502", error.code)) {
                // Resend the form with the refreshed contact timestamp
                updateContactTimestamp()

                val r = it.request()

                // Only form bodies are resent; any other request falls through and gets the
                // original response.
                if (r.body() is FormBody) {

                    val newFormBody = FormBody.Builder()

                    val oldFormBody = r.body() as FormBody

                    for (i in 0..(oldFormBody.size() - 1)) {
                        // Names and values are copied in their encoded form, so they are not
                        // encoded twice; the timestamp is then added after them as one more field.
                        newFormBody.addEncoded(oldFormBody.encodedName(i), oldFormBody.encodedValue(i))
                    }

                    newFormBody.add("timestamp", VoltooHelper.getInstance().loadContactTimestamp().toString())

                    val newRequest = r.newBuilder()
                            .url(r.url())
                            .headers(r.headers())
                            .method(r.method(), newFormBody.build())
                            .build()

                    return@Interceptor it.proceed(newRequest)
                }

            }
        }

        return@Interceptor response.newBuilder()
                .body(ResponseBody.create(responseBody!!.contentType(),responseString))
                .build()

    }

    /**
     * Declared after both interceptor properties because property initialisers run in declaration
     * order; placed earlier, createClient would read them before they are set.
     */
    private val retrofit = Retrofit.Builder()
            .client(createClient())
            .baseUrl(host)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    private fun updateContactTimestamp(){
        try{
            println("voltoo api updateContactTimestamp")

            // A separate Retrofit without a converter, so getContact is read as raw text; any
            // exception here is dropped by the empty catch.
            val res = Retrofit.Builder()
                    .client(createClient())
                    .baseUrl(host)
                    .build()
                    .create(ContactApi::class.java)
                    .getContact()
                    .execute()

            val rs = res.body()?.string()?:""

            VoltooHelper.getInstance().saveContactTimestamp(rs.optInt("timestamp"))
        }catch (ex:Exception){

        }
    }

    fun <T> create(c: Class<T>): T {
        return retrofit.create(c)
    }

    /**
     * Expects a JSON object with "token" and "refresh_token"; if either is missing or the text is
     * not JSON, the exception is logged and nothing is stored.
     */
    fun saveToken(json: String) {
        try {

            val json = JSONObject(json)
            val token = json.getString("token")
            val refreshToken = json.getString("refresh_token")

            WotuApplication.context!!
                    .getSharedPreferences("token_info", Context.MODE_PRIVATE)
                    .edit()
                    .putString("token", token)
                    .putString("refresh_token", refreshToken)
                    .apply()

            println("save token")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Returns "" when there is no application context or no stored token; tokenInterceptor treats
     * that as logged out.
     */
    fun getToken(): String {
        return WotuApplication.context?.getSharedPreferences("token_info", Context.MODE_PRIVATE)?.getString("token", "")?:""
    }

    fun getRefreshToken(): String {
        return WotuApplication.context?.getSharedPreferences("token_info", Context.MODE_PRIVATE)?.getString("refresh_token", "")?:""
    }

    /**
     * Writes empty strings instead of removing the keys, and getToken and getRefreshToken read
     * them as absent.
     */
    fun clearToken() {
        try {
            WotuApplication.context!!
                    .getSharedPreferences("token_info", Context.MODE_PRIVATE)
                    .edit()
                    .putString("token", "")
                    .putString("refresh_token", "")
                    .apply()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /** Keeps the user name for the login form; the password is not stored, and an old one is removed. */
    fun saveUserInfo(name: String, pw: String) {
        try {

            WotuApplication.context!!
                    .getSharedPreferences("user", Context.MODE_PRIVATE)
                    .edit()
                    .putString("name", name)
                    .remove("pw")
                    .apply()

            println("save pw")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Unlike saveUserInfo, this writes an empty "pw" instead of removing it; getUserPw returns ""
     * in either case.
     */
    fun cleanUserInfo() {
        try {

            WotuApplication.context!!
                    .getSharedPreferences("user", Context.MODE_PRIVATE)
                    .edit()
                    .putString("name", "")
                    .putString("pw", "")
                    .apply()

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun getUserName(): String {
        return WotuApplication.context?.getSharedPreferences("user", Context.MODE_PRIVATE)?.getString("name", "")?:""
    }

    fun getUserPw(): String {
        return WotuApplication.context?.getSharedPreferences("user", Context.MODE_PRIVATE)?.getString("pw", "")?:""
    }

    fun isNeedToken(url: String): Boolean {
        return !(url.endsWith("/user/login/") || url.endsWith("/user/captcha/") || url.endsWith("/user/verify/") || url.endsWith("/user/register/"))
    }


    companion object {

        /**
         * Created in the companion's init, so the first access of UserApi.instance or
         * WayBillApi.instance builds this object and its Retrofit.
         */
        val instance: VoltooApi

        init {
            instance = VoltooApi()
        }
    }
}
