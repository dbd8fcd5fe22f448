/*
 * Pays for a shipping-label order through a channel picked from the inherited channel list.
 * initData reads express_id, pay_id and the two prices from the intent and finishes the screen
 * when any is missing. Tapping the pay button opens a confirmation dialog. Its positive action
 * either pays the given pay_id directly or asks PayApi for a new order and pays the returned id.
 * payOrder maps the checked channel index to Alipay, WeChat, balance or a saved card and hands off
 * to PayHelper, while results delivered to onActivityResult are passed back to PayHelper as well.
 */
package com.evdara.pay

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.evdara.R
import com.evdara.api.PayApi
import com.evdara.base.optString
import com.evdara.base.postOrderException
import com.evdara.base.postPayException
import com.evdara.base.toast
import com.evdara.bean.Card
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 快递面单支付
 */
class PayExpressActivity : PayBaseActivity() {

	// 快递id
	var mExpressId = ""

	// 为true时直接使用传入的pay_id支付，之后每次重新生成订单再支付
	var isFirst = true

	override fun initView() {
		super.initView()

		findViewById<TextView>(R.id.id_recharge_pay_tv).setOnClickListener {
			// The first confirmation with a channel pays the pay_id passed in. Every later
			// confirmation creates a new order from mExpressId and pays that.
			show { _, _ ->
				if (isFirst)
					payOrder(mPayId)
				else
					createOrder()
				// This is cleared once a channel was chosen, even when the first payment fails, so a
				// retry never reuses the original pay_id.
				isFirst = isFirst && payChannelAdapter.checkedIndex < 0
			}
		}
	}

	override fun initData() {
		super.initData()

		// A missing extra becomes an empty string, which checkParams then rejects.
		mExpressId = intent.getStringExtra("express_id") ?: ""
		if (!checkParams()) {
			postOrderException("PayExpressActivity::initData::checkParams 参数错误")
			finish()
		} else {
			// 获取价格
			mPayId = intent.getStringExtra("pay_id") ?: ""
			mEur = intent.getIntExtra("eur_price", 0)
			mRmb = intent.getIntExtra("rmb_price", 0)
			// getIntExtra falls back to 0, so a missing price is caught by the same check as a
			// zero or negative one.
			if (mPayId.isEmpty() || mEur <= 0 || mRmb <= 0) {
				toast("订单错误，请重新下单")
				postOrderException("PayExpressActivity::initData 支付参数错误 id[$mPayId] eur[$mEur] rmb[$mRmb]")
				finish()
			}
			initPrice(mEur, mRmb)
		}
	}

	/**
	 * 生成订单
	 */
	fun createOrder() {
		if (!checkParams()) {
			toast("订单错误，请重新下单")
			postOrderException("PayExpressActivity::initData::checkParams 订单参数错误")
			finish()
		} else {
			// The request is asynchronous, and payOrder reads the channel checked when the
			// response arrives, not when the dialog was confirmed.
			PayApi.instance
					.expressPay(mExpressId)
					.enqueue(object : Callback<ResponseBody> {
						override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
							dismissLoadingDialog()
							postOrderException("PayExpressActivity::createOrder::PayApi.instance.expressPay::onFailure 生成订单失败")
							toast("支付失败")
						}

						override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
							// A null response or body is treated as empty text.
							val json = response?.body()?.string() ?: ""
							// 返回错误
							val localized_message = json.optString("localized_message")
							// Any non-empty localized_message counts as a server error even if an
							// id is also present, and it is shown to the user unchanged.
							if (localized_message.isNotEmpty()) {
								toast(localized_message)
								postOrderException("PayExpressActivity::createOrder::PayApi.instance.expressPay::onFailure localized_message[$localized_message] 生成订单失败")
							} else {
								val id = json.optString("id")
								if (id.isEmpty()) {
									postOrderException("PayExpressActivity::createOrder::PayApi.instance.expressPay::onFailure id[$id] 生成订单失败")
									toast("支付失败")
								} else {
									// 生成订单成功，使用选中的渠道支付
									payOrder(id)
								}
							}
						}
					})
		}
	}

	fun payOrder(payId: String) {
		if (payId.isEmpty())
			postPayException("PayExpressActivity::createOrder::payOrder pay_id{$payId] is empty")
		else {
			val index = payChannelAdapter.checkedIndex
			if (index < 0)
				toast("请选择支付渠道")
			else {
				// This is stored before dispatch so the inherited state holds the id actually
				// being paid, which for a newly created order differs from the intent's pay_id.
				mPayId = payId
				// Positions 0 to 2 are fixed channels, and position 3 is treated as no payable
				// choice. From 4 on, each entry is expected to be a Card: for example, index 5
				// pays with list[5] if it is a Card, and a non-Card entry does nothing.
				when(index) {
					0 -> alipayPay(payId)
					1 -> wechatPay(payId)
					2 -> balancePay(payId)
					3 -> toast("请选择支付渠道")
					else -> {
						val list = payChannelAdapter.list
						if (index >=0 && index < list.size) {
							val card = payChannelAdapter.list[index] as? Card
							if (card != null)
								sepaPay(payId,card)
						} else
							postPayException("PayExpressActivity pay fail with pay_id:$payId pay_index:$index")
					}
				}
			}
		}
	}

	/**
	 * Only the express id is checked here, while pay_id and prices are validated in initData.
	 */
	fun checkParams(): Boolean {
		return !mExpressId.isEmpty()
	}

	/**
	 * The listener runs only for the positive button, and cancelling just closes the dialog.
	 */
	fun show(listener: (dialog:MaterialDialog, which:DialogAction) -> Unit) {
		MaterialDialog.Builder(this)
				.theme(Theme.LIGHT)
				.title("注意事项")
				.content("支付完成后，面单文件会自动发到您的邮箱，请查收邮件。若找不到邮件，可以查看垃圾箱或者联系客服。包裹自带的境内单是UPS，请在UPS揽收点交寄，或者在app首页预约上门取件。")
				.positiveText("确定支付")
				.negativeText("取消")
				.contentColor(ContextCompat.getColor(this, R.color.text_black))
				.positiveColor(ContextCompat.getColor(this, R.color.colorMain))
				.negativeColor(ContextCompat.getColor(this, R.color.text_gray))
				.onPositive { dialog, which ->
					listener.invoke(dialog, which)
				}
				.show()
	}

	companion object {

		/**
		 * Prices travel as Ints, and initData rejects any value of 0 or less.
		 */
		fun start(context: Context, eur_price: Int, rmb_price: Int, pay_id: String, express_id: String) {
			val intent = Intent(context, PayExpressActivity::class.java)
			intent.putExtra("pay_id", pay_id)
			intent.putExtra("eur_price", eur_price)
			intent.putExtra("rmb_price", rmb_price)
			intent.putExtra("express_id", express_id)
			context.startActivity(intent)
		}
	}

	override fun onResume() {
		super.onResume()
		// Cards are reloaded on every resume, so the list reflects changes made while this screen
		// was in the background.
		loadCards()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Every result is forwarded without filtering by request code, together with this screen's
		// tip texts.
		PayHelper.instance.onPingxxActivityResult(
				context = this,
				paySuccessTips = "支付成功，由于面单订单生成需要一定时间，请过一会儿再刷新",
				payFailTips = "支付失败",
				paySuccessContent = "支付成功",
				requestCode = requestCode,
				resultCode = resultCode,
				data = data
		)
	}

	private fun sepaPay(pay_id: String, card: Card) {
		PayHelper.instance.sepaPay(
				context = this,
				chargeId = pay_id,
				channelCardId = card.id,
				paySuccessTips = "支付成功，由于面单订单生成需要一定时间，请过一会儿再刷新",
				payFailTips = "支付失败",
				paySuccessContent = "支付成功"
		)
	}

	private fun wechatPay(pay_id: String) {
		// Unlike balance and card payments, WeChat and Alipay receive only a failure text here.
		PayHelper.instance.wechatpay(
				context = this,
				chargeId = pay_id,
				payFailTips = "支付失败"
		)
	}

	private fun alipayPay(pay_id: String) {
		PayHelper.instance.alipay(
				context = this,
				chargeId = pay_id,
				payFailTips = "支付失败"
		)
	}

	private fun balancePay(pay_id: String) {
		PayHelper.instance.balancePay(
				context = this,
				chargeId = pay_id,
				paySuccessTips = "支付成功，由于面单订单生成需要一定时间，请过一会儿再刷新",
				payFailTips = "支付失败",
				paySuccessContent = "支付成功"
		)
	}
}
