/*
 * Shows the user's saved bank cards in a list, reloads them from PayApi every time the screen
 * resumes, and lets a long press delete a card after the user confirms. CardsActivity owns one
 * CardsAdapter that holds the card list. loadCards replaces the whole list through setData, and
 * deleteCard removes a single entry only after the server reports success. Both network calls show
 * the activity's loading dialog and dismiss it on both the response and the failure path.
 */
package com.evdara

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.gyf.barlibrary.ImmersionBar
import com.evdara.api.PayApi
import com.evdara.base.CommonActivity
import com.evdara.base.isStatusSuccess
import com.evdara.base.startActivity
import com.evdara.base.toast
import com.evdara.bean.Card
import com.evdara.weight.NavBar
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CardsActivity : CommonActivity() {
    /**
     * Created once with the activity as its context, so the adapter can build dialogs and show the
     * loading dialog. loadCards and the RecyclerView both use this same instance.
     */
    val cardsAdapter = CardsAdapter(this)
    class CardsAdapter(val context: CardsActivity) : RecyclerView.Adapter<CardsViewHolder>() {
        // Backing data for the adapter. setData replaces all of it, and a successful delete
        // removes one entry.
        val list = ArrayList<Card>()
        override fun onBindViewHolder(holder: CardsViewHolder, position: Int) {
            val item = list[position]
            holder.bic.text = list[position].bic
            // Only the last four digits are shown, after a masked prefix. For example, "1234"
            // becomes "****  ****  ****  1234".
            holder.iban.text = String.format("****  ****  ****  %s",
                    list[position].iban_last_four)
            // The card and its position are captured at bind time. Confirming the dialog passes
            // them to deleteCard.
            holder.itemView.setOnLongClickListener {
                MaterialDialog.Builder(context).theme(Theme.LIGHT)
                        .content("是否确定删除该银行卡")
                        .positiveText("确定").negativeText("取消")
                        .contentColor(ContextCompat.getColor(context, R.color.text_black))
                        .positiveColor(ContextCompat.getColor(context, R.color.text_red))
                        .negativeColor(ContextCompat.getColor(context, R.color.text_gray)).onPositive { dialog, which ->
                    deleteCard(position, item)
                }.show()
                // Returning true consumes the long press, so no regular click follows.
                return@setOnLongClickListener true
            }
        }

        // Sends the card's id to the server. The local list changes only when isStatusSuccess
        // accepts the response body, and the card is removed by object rather than by index.
        fun deleteCard(position: Int, item: Card) {
            context.showLoadingDialog()
            PayApi.instance.deleteCard(item.id).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                   context.dismissLoadingDialog()
                    // A null response or body is turned into an empty string before the status
                    // check.
                    val body = response?.body()?.string() ?: ""
                    if (isStatusSuccess(body)) {
                        toast("删除成功")
                        // Posting to the main looper makes sure the list change and
                        // notifyDataSetChanged run on the UI thread.
                        Handler(Looper.getMainLooper()).post {
                            list.remove(item)
                            notifyDataSetChanged()
                        }

                    } else {
                        toast("删除失败")
                    }
                }

                // On a transport failure the loading dialog is closed and the list stays as it
                // was.
                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                   context.dismissLoadingDialog()
                    toast("删除失败")
                }
            })
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardsViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_card, parent, false)
            return CardsViewHolder(view)
        }

        // Replaces all contents and redraws the list. An empty list clears the screen.
        fun setData(data: List<Card>) {
            list.clear()
            list.addAll(data)
            notifyDataSetChanged()
        }

        override fun getItemCount() = list.size
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cards)
        initNav()
        findViewById<TextView>(R.id.id_cards_tv).setOnClickListener {
            startActivity(this, CardDescActivity::class.java)
        }
        findViewById<RecyclerView>(R.id.id_cards_rv).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.id_cards_rv).adapter = cardsAdapter
    }

    /**
     * Reloading on each resume means changes made on screens opened from here, such as
     * CardDescActivity, appear when the user returns.
     */
    override fun onResume() {
        super.onResume()
        loadCards()
    }

    private fun loadCards() {
        showLoadingDialog()
        PayApi.instance.getCards().enqueue(object : Callback<PayApi.CardsResponse> {
            override fun onResponse(call: Call<PayApi.CardsResponse>?, response: Response<PayApi.CardsResponse>?) {
                dismissLoadingDialog()
                // If the response, its body or its cards is null, the adapter keeps its previous
                // contents and no toast is shown.
                response?.body()?.cards?.let { res ->
                    cardsAdapter.setData(res)
                }
            }

            override fun onFailure(call: Call<PayApi.CardsResponse>?, t: Throwable?) {
                dismissLoadingDialog()
                toast("加载银行卡失败")
            }
        })
    }

    /**
     * ImmersionBar uses the nav bar as the title bar under a status bar at 0.2 alpha. The left
     * button finishes the activity.
     */
    private fun initNav() {
        ImmersionBar.with(this)
                .titleBar(findViewById<NavBar>(R.id.nav_bar)) //标题栏
                .statusBarAlpha(0.2f)  //状态栏透明度
                .init()
        findViewById<NavBar>(R.id.nav_bar).setBaseBackgroundColor(Color.WHITE)
        findViewById<NavBar>(R.id.nav_bar).setTitle("银行卡")
        findViewById<NavBar>(R.id.nav_bar).setLeftIcon(ContextCompat.getDrawable(this, R.drawable.arrow_left_main))
        findViewById<NavBar>(R.id.nav_bar).setTitleColor(ContextCompat.getColor(this, R.color.text_black))
        findViewById<NavBar>(R.id.nav_bar).setLeftTextColor(ContextCompat.getColor(this, R.color.colorMain))
        findViewById<NavBar>(R.id.nav_bar).setLeftOnClickListener {
            finish()
        }
    }

    /**
     * Looks up the two text views once per inflated row, so binding does not search the view tree
     * again.
     */
    class CardsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val bic = view.findViewById<TextView>(R.id.item_card_bic_tv)
        val iban = view.findViewById<TextView>(R.id.item_card_iban_tv)
    }
}
