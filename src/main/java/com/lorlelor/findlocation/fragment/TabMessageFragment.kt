/*
 * Loads the signed-in user's messages through MessageViewModel and shows them in an inner adapter,
 * with an empty view when there are none. The list reloads on every resume, on every change of
 * UserInfo2, and after a friend request is answered; a signed-out user gets an empty list without
 * a request. Answers can arrive after the view is gone, so every callback checks view before
 * touching the screen.
 */
package com.lorlelor.findlocation.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.bean.MessageBean
import com.lorlelor.findlocation.model.MessageViewModel
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast

/**
 * The 消息 tab: the user's friend requests, help calls and place notices, newest first. An
 * incoming pending friend request can be agreed to or rejected here.
 */
class TabMessageFragment : Fragment(R.layout.fragment_tab_message) {

    /**
     * Scoped to this fragment, so the model lives as long as the fragment, not the activity.
     */
    private val messageViewModel by lazy {
        ViewModelProvider(this)[MessageViewModel::class.java]
    }
    private val messageAdapter = MessageAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.messageRecycler).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = messageAdapter
        }
        // Tied to the view's lifecycle, so the observer goes away with the view; a login or logout
        // swaps the list.
        UserInfo2.observe(viewLifecycleOwner) { loadMessages() }
    }

    override fun onResume() {
        super.onResume()
        loadMessages()
    }

    private fun loadMessages() {
        // showMessages returns Unit, so this line both clears the list and leaves the method when
        // no one is signed in.
        val userId = UserInfo2.getUserInfo()?.user_id ?: return showMessages(emptyList())
        messageViewModel.requestMessageList(userId, { showMessages(it) }) {
            if (view != null) toast(it)
        }
    }

    private fun showMessages(list: List<MessageBean>) {
        val root = view ?: return
        messageAdapter.setData(list)
        root.findViewById<View>(R.id.messageEmpty).visibility =
            if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * The answer goes to the server first; on success the whole list is fetched again rather than
     * the one row being redrawn.
     */
    private fun dealRequest(message: MessageBean, agree: Boolean) {
        val userId = UserInfo2.getUserInfo()?.user_id ?: return
        messageViewModel.requestDealFriend(userId, message, agree, { loadMessages() }) {
            if (view != null) toast(it)
        }
    }

    private inner class MessageAdapter : RecyclerView.Adapter<BaseViewHolder>() {
        private val listData = ArrayList<MessageBean>()

        fun setData(list: List<MessageBean>) {
            listData.clear()
            listData.addAll(list)
            notifyDataSetChanged()
        }

        override fun getItemCount() = listData.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BaseViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
        )

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val message = listData[position]
            holder.setText(R.id.messageContent, message.getTextContent())
                .setText(R.id.messageStatus, if (message.type == 1) message.getStatusResult() else null)
                .setText(R.id.messageTime, message.create_time)
            // Help calls stand out in red.
            (holder.getView(R.id.messageContent) as TextView).setTextColor(
                if (message.isUrgent()) Color.RED else Color.parseColor("#333333")
            )
            // Agree and reject show only for a type 1 message with status 1 that someone else
            // sent; a request sent by the user stays without buttons.
            val pending = message.type == 1 && message.status == 1 && !message.isMySelfSend()
            holder.getView(R.id.messageAgree).apply {
                // Visibility is set both ways because holders are reused for other messages.
                visibility = if (pending) View.VISIBLE else View.GONE
                setOnClickListener { dealRequest(message, true) }
            }
            holder.getView(R.id.messageReject).apply {
                visibility = if (pending) View.VISIBLE else View.GONE
                setOnClickListener { dealRequest(message, false) }
            }
        }
    }
}
