/*
 * Shows a play/pause overlay on audio and video items and keeps it in step with the shared audio
 * player. setItem swaps the tracked item, resets the icon to play, and registers
 * onPlaybackStateChanged with the player only for audio items while the view is attached. The
 * attach and detach callbacks add and remove that same listener. Video items get the overlay but
 * no click handler and no playback updates.
 */
package app.feed.item

import android.view.View
import android.widget.ImageView
import flipboard.app.R
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.FlipboardManager
import flipboard.service.audioPlayer

/**
 * Holder for the play/pause overlay icon of an audio or video item
 */
class AudioPlayOverlayHolder(private val itemView: View, playPauseIconViewId: Int, private val actionHandler: SectionContainer.ItemActionHandler) {
    private val playPauseIcon: ImageView = itemView.findViewById(playPauseIconViewId)
    private var currentItem: ValidItem<FeedItem>? = null

    /**
     * The playback listener is tied to window attachment, so a detached holder gets no updates.
     * Both callbacks check the current item's type; setItem moves the listener when the item
     * changes while attached.
     */
    init {
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (currentItem is AudioItem<*>) {
                    FlipboardManager.instance.audioPlayer.addPlaybackListener(::onPlaybackStateChanged)
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                if (currentItem is AudioItem<*>) {
                    FlipboardManager.instance.audioPlayer.removePlaybackListener(::onPlaybackStateChanged)
                }
            }
        })
    }

    /**
     * Every playback change reaches this icon, and it shows pause only when the playing id equals
     * the current item's id, so another item starting puts this one back to play.
     */
    private fun onPlaybackStateChanged(itemId: String, isPlaying: Boolean) {
        val audioItem = currentItem as AudioItem<*>
        val isCurrentItem = audioItem.id == itemId
        playPauseIcon.setImageResource(if (!isCurrentItem || !isPlaying) R.drawable.ic_play_overlay else R.drawable.ic_pause_overlay)
    }


    fun setItem(item: ValidItem<FeedItem>?) {
        // The old registration is removed before currentItem changes because this check reads the
        // old item's type; reversing the order would test the new item instead.
        if (itemView.isAttachedToWindow && currentItem is AudioItem<*>) {
            FlipboardManager.instance.audioPlayer.removePlaybackListener(::onPlaybackStateChanged)
        }
        this.currentItem = item
        if (itemView.isAttachedToWindow && item is AudioItem<*>) {
            FlipboardManager.instance.audioPlayer.addPlaybackListener(::onPlaybackStateChanged)
        }

        playPauseIcon.setImageResource(R.drawable.ic_play_overlay)
        val isAudio = item is AudioItem<*>
        playPauseIcon.visibility = if (isAudio || item is VideoItem<*>) View.VISIBLE else View.GONE
        if (isAudio) {
            playPauseIcon.setOnClickListener { actionHandler.onAudioPlayPauseClicked(item as AudioItem<FeedItem>) }
        } else {
            playPauseIcon.setOnClickListener(null)
            // setOnClickListener(null) leaves the view clickable, so this clears it explicitly.
            playPauseIcon.isClickable = false
        }
    }

}
