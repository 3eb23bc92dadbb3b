/*
 * Builds the action sheets for a feed item's overflow menu and for the report and "show less like
 * this" flows that open from it. showItemOverflowMenu adds entries according to the item, section
 * and user, and routes taps either to SocialActions helpers or to showReportMenu and
 * showLessLikeThis, which open further sheets. In those sheets, toggles collect choices into local
 * sets, and a submit listener turns the sets into network calls and usage events. A cancel
 * listener on those sheets logs an unsuccessful report or show-less event. The disinterest flow
 * may fetch boards before adding its options, so its state lives in locals captured by both the
 * fetch callbacks and the submit listener.
 */
package flipboard.gui.section

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.toolbox.Joiner
import flipboard.toolbox.PrefReader
import app.rx.ApiSubscriber
import app.usage.UsageEvents
import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigProvider
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.ImageSaver
import flipboard.util.ImageUtil
import flipboard.util.IntentUtil
import flipboard.util.SocialActions
import flipboard.util.RemovalUtil
import flipboard.util.TextUtil
import flipboard.util.toTextWithSectionLinks
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Holds no fields. Every flow keeps its state in locals captured by sheet callbacks, so two sheets
 * open at once never share selections.
 */
object ItemReportMenu {

    @JvmStatic
    fun showItemOverflowMenu(activity: FlipboardActivity, anchor: View, item: FeedItem, section: Section,
                             flipFromView: View? = null, flipToView: View? = null, flipOffset: Int = 0,
                             showLike: Boolean = false, showFlip: Boolean = false, compactMode: Boolean = false) {
        // The tap is logged before the sheet is built, so opening the menu is recorded even if the
        // user dismisses it without choosing anything.
        UsageEvents.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_item_overflow, section, item, null).submit()
        val sheet = ActionSheet.create(activity)
        // The reason text is computed once. It serves as this sheet's message and is handed to
        // showLessLikeThis, so the follow-up sheet shows the same explanation.
        val reasonText = buildReasonText(activity, item, section, "layout_overflow")
        if (reasonText != null) {
            sheet.setMessage(reasonText)
        }
        // The like target can be a different object from item, which is why both are passed to
        // toggleItemLike.
        val likeItem = if (showLike) item.itemForFlipboardLike else null
        if (likeItem != null) {
            // The label reflects the liked state at the moment the sheet is built and is not
            // refreshed while the sheet stays open.
            val likeTitle = if (likeItem.isLiked) R.string.item_was_liked_state else R.string.like_button
            sheet.addItem(likeTitle) {
                SocialActions.toggleItemLike(activity, section, item, likeItem, "layout_overflow")
            }
        }
        // Flipping needs both the caller's showFlip flag and a shareable URL; the flip views and
        // offset are forwarded unchanged.
        if (showFlip && item.canShareUrl()) {
            sheet.addItem(R.string.action_sheet_flip_item_into_magazine) {
                SocialActions.shareFromView(activity, flipFromView, section, item, "layout_overflow", null, flipToView, flipOffset)
            }
        }
        if (item.canShareUrl()) {
            sheet.addItem(R.string.share_button) {
                // While the Messenger proxy is in reply mode, sharing goes to it instead of the
                // regular share flow.
                if (FacebookMessengerProxy.isReplyMode) {
                    FacebookMessengerProxy.shareItem(section, item)
                } else {
                    SocialActions.shareItem(activity, item, section, "layout_overflow")
                }
            }
        }
        // This entry is added unconditionally; its usage event is logged after the page is opened.
        sheet.addItem(R.string.view_on_web_popover) {
            SocialActions.openSourceUrl(activity, item)
            UsageEvents.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, item, item.service)
                    .set(UsageEvent.CommonEventData.nav_from, "layout_overflow").submit()
        }
        if (ImageUtil.canSaveImage(item)) {
            sheet.addItem(R.string.save_image_to_device) {
                ImageSaver.saveImage(activity, item, section)
            }
        }
        // The read-later entry needs a configured service whose config has a name, because that
        // name fills the format string used for the label.
        if (FlipboardManager.instance.user.readLaterService != null) {
            val readLaterService = FlipboardManager.instance.getConfigService(FlipboardManager.instance.user.readLaterService)
            if (readLaterService.getName() != null) {
                val title = Joiner.format(activity.getString(R.string.save_to_service_format), readLaterService.getName())
                sheet.addItem(title) {
                    SocialActions.saveToReadLater(activity, item, section)
                    UsageEvents.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.read_later, section, item, item.service).submit()
                }
            }
        }
        // Without topic feedback, showLessLikeThis can offer only the mute-domain toggle, and that
        // toggle needs canMute. This condition therefore keeps the entry off when the follow-up
        // sheet would be empty. Ads are excluded.
        if (section.supportsShowLess() && item.flintAd == null
                && (FlipboardManager.instance.isTopicFeedbackEnabled() || item.canMute)) {
            sheet.addItem(R.string.show_less_like_this) {
                showLessLikeThis(activity, item, section, reasonText, "layout_overflow")
                UsageEvents.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, item, null).submit()
            }
        }
        // Reporting is offered for every item.
        sheet.addItem(R.string.flag_inappropriate) {
            showReportMenu(activity, item, section, "layout_overflow")
        }
        val isOwner = section.isOwner(FlipboardManager.instance.user)
        val isAuthor = item.isAuthor(FlipboardManager.instance.user)
        val removalId = RemovalUtil.getRemovalId(section, item)
        // Removal needs ownership or authorship plus a removal id; promoting to cover additionally
        // needs ownership. For example, an author who does not own the section and has a removal
        // id sees only the remove entry.
        if ((isOwner || isAuthor) && removalId != null) {
            val removeTitle = if (section.isCommunityGroup) R.string.action_sheet_remove_from_group else R.string.action_sheet_remove
            sheet.addItem(removeTitle) {
                SocialActions.removeItem(activity, item, section)
            }
            if (isOwner) {
                sheet.addItem(R.string.action_sheet_promote_to_cover) {
                    SocialActions.promoteToCover(activity, item, section, UsageEvent.MethodEventData.overflow_menu, "layout_overflow")
                }
            }
        }
        sheet.show()
    }

    /**
     * Logs the tap with navFrom, then lists complaint types. Each type leads to flagging, to the
     * infringement submenu or to the off-topic picker.
     */
    fun showReportMenu(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String) {
        val event = UsageEvents.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_report, section, feedItem, null)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()

        // now present user with action sheet to select their complaint
        val sheet = ActionSheet.create(activity)
        val isSubSection = section.isSubSection()
        // Subsections and ads get no title, only the list of choices.
        if (!isSubSection && feedItem.flintAd == null) {
            sheet.setTitle(R.string.report_inappropriate_title)
        }
        // Each related topic becomes a TopicChoice. The off-topic entry appears only when at least
        // one exists, so the picker never opens empty.
        val results = feedItem.relatedTopics.map { topic -> TopicChoice(topic.remoteid, topic.title) }
        if (results.isNotEmpty()) {
            sheet.addItem(R.string.less_like_this_off_topic) { offTopicSubmit(activity, feedItem, section, navFrom, results) }
        }

        // Intrusive ads pass showConfirmation false, while the other flag types keep the default
        // of true. The flag type sent and the target id logged differ here ("intrusiveads" versus
        // "intrusive_ad").
        sheet.addItem(R.string.report_content_type_intrusive_ads) { reportWithMethod(activity, feedItem, section, navFrom, "intrusiveads", "intrusive_ad", false) }
        sheet.addItem(R.string.report_content_type_infringement) { showInfringementMenu(activity, feedItem, section, navFrom) }
        sheet.addItem(R.string.report_content_type_offensive) { reportWithMethod(activity, feedItem, section, navFrom, "offensive", "offensive") }
        sheet.addItem(R.string.report_content_type_explicit) { reportWithMethod(activity, feedItem, section, navFrom, "nsfw", "nsfw") }
        sheet.addItem(R.string.report_content_type_objectionable) { reportWithMethod(activity, feedItem, section, navFrom, "objectionable", "objectionable") }
        // Cancelling logs a report with success 0 and no target id.
        sheet.setOnCancelListener(DialogInterface.OnCancelListener {
            // didn't submit complaint
            report(feedItem, section, false, null, navFrom)
        })
        sheet.show()
    }

    /**
     * Flagging itself is delegated to FlagHelper. Whichever listener it fires logs the report
     * event with success 1 or 0 and this targetId, so the outcome is recorded either way.
     */
    private fun reportWithMethod(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String,
                                 flagType: String, targetId: String, showConfirmation: Boolean = true) {
        val onReported = View.OnClickListener { report(item, section, true, targetId, navFrom) }
        val onCanceled = View.OnClickListener { report(item, section, false, targetId, navFrom) }
        SocialActions.FlagHelper.flagItem(activity, section, item, flagType, showConfirmation, onReported, onCanceled)
    }

    /**
     * Each choice logs a successful report and then opens the matching legal page URL from the
     * config; nothing is flagged through the network here.
     */
    private fun showInfringementMenu(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String) {
        val sheet = ActionSheet.create(activity)
        sheet.addItem(R.string.report_content_type_infringement_copyright) {
            report(item, section, true, "infringe_copyright", navFrom)
            IntentUtil.openWebPage(activity, activity.getString(R.string.legal_web_page_copyright),
                    ConfigProvider.getConfig().copyrightUrl, navFrom)
        }
        sheet.addItem(R.string.report_content_type_infringement_ip) {
            report(item, section, true, "infringe_ip", navFrom)
            IntentUtil.openWebPage(activity, activity.getString(R.string.legal_web_page_trademark),
                    ConfigProvider.getConfig().trademarkUrl, navFrom)
        }
        sheet.setOnCancelListener(DialogInterface.OnCancelListener {
            report(item, section, false, null, navFrom)
        })
        sheet.show()
    }

    /**
     * Returns null for subsections, ads, items with no reason, or a reason without text. The
     * item's own reason takes precedence over the section's meta reason.
     */
    fun buildReasonText(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String): CharSequence? {
        var reasonText: CharSequence? = null
        if (!section.isSubSection() && item.flintAd == null) {
            val reason = item.reason ?: section.meta.reason
            if (reason != null) {
                val text = reason.text
                if (text != null) {
                    // Links that fail toValidSectionLink are dropped; the list stays null when the
                    // reason has no section links. Tapping a link launches that section with
                    // navFrom.
                    val links = reason.sectionLinks?.mapNotNull { it.toValidSectionLink() }
                    reasonText = text.toTextWithSectionLinks(links, PrefReader.getColor(activity, R.color.black)) { link: ValidSectionLink ->
                        SectionNavigator.factory.createFromSectionLink(link).launch(activity, navFrom)
                    }
                }
            }
        }
        return reasonText
    }

    /**
     * Has two modes depending on whether topic feedback is enabled. The caller's message, if any,
     * becomes the sheet's message.
     */
    fun showLessLikeThis(activity: FlipboardActivity, feedItem: FeedItem, section: Section, message: CharSequence?, navFrom: String) {
        val usageEvent = UsageEvents.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, feedItem, null)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
        val sheet = ActionSheet.create(activity)
        if (message != null) {
            sheet.setMessage(message)
        }

        // Only the mute-domain toggle is offered in this mode. Its state sits in a local captured
        // by both the toggle and the submit listener. Submitting with the toggle off just
        // dismisses the sheet and logs nothing.
        if (!FlipboardManager.instance.isTopicFeedbackEnabled()) {
            var unfollowDomain = false
            addMuteDomainOption(activity, sheet, feedItem) { selected -> unfollowDomain = selected }
            sheet.setOnSubmitListener(View.OnClickListener {
                if (unfollowDomain) {
                    logShowLess(feedItem, section, true, "mute_domain", null, navFrom)
                    FlipboardManager.instance.user.muteDomain(feedItem.sourceDomain)
                }
                sheet.dismiss()
            })
        } else {
            addDisinterestOptions(sheet, activity, feedItem, section, navFrom)
        }
        // Cancelling logs an unsuccessful show_less with method "show_less".
        sheet.setOnCancelListener(DialogInterface.OnCancelListener {
            // track UE
            logShowLess(feedItem, section, false, "show_less", null, navFrom)
        })
        sheet.show()
    }

    /**
     * LinkedHashSets keep toggled choices unique and in toggle order. A boardVersion of -1 means
     * no matching board has been loaded.
     */
    private fun addDisinterestOptions(sheet: ActionSheet, activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String) {
        val unfollowBoardTopics = LinkedHashSet<FeedSectionLink>()
        val unfollowSections = LinkedHashSet<Section>()
        val unfollowTopics = LinkedHashSet<FeedSectionLink>()
        var unfollowDomain = false
        var boardVersion = -1
        val sectionLinks = item.reason?.sectionLinks
        // Links of type "topic" only decide whether a board lookup is worth doing. The first
        // "board" link names the board, and every non-board link becomes a reason option.
        val hasRelatedTopics = sectionLinks?.any { it.feedType == "topic" } ?: false
        val boardsReason = sectionLinks?.firstOrNull { it.feedType == "board" }
        val reasons = sectionLinks?.filter { it.feedType != "board" } ?: emptyList<FeedSectionLink>()
        var boardTopicId: String? = null

        // The boards are fetched only when there is both a board link and a topic link; otherwise
        // the options are added synchronously below.
        if (boardsReason != null && hasRelatedTopics) {
            sheet.setLoading(true)
            // look up the board to tell its topics apart from followed sections
            PrefReader.observeOnMain(PrefReader.subscribeOnIo(FlipboardManager.instance.flapClient.fetchBoards()))
                    .doOnNext(Consumer<BoardsResponse> { response ->
                        sheet.setLoading(false)
                        // Results with an empty boardId or remoteid are skipped before matching
                        // the board link's remoteid.
                        val board = response.results
                                .filter { !it.boardId.isNullOrEmpty() && it.remoteid.isNotEmpty() }
                                .firstOrNull { it.remoteid == boardsReason.remoteid }
                        if (board != null) {
                            boardVersion = board.version
                            boardTopicId = board.boardId
                            // Reasons that are subsections of the board get a Remove/Undo toggle
                            // feeding unfollowBoardTopics. Any other reason falls back to an
                            // unfollow toggle, shown only if the user follows it.
                            for (reason in reasons) {
                                if (board.subsections.any { it.remoteid == reason.remoteid }) {
                                    val view = createToggleView(activity, sheet, TextUtil.toTopicName(reason.title),
                                            R.string.remove_button, R.string.undo_button) { selected ->
                                        if (selected) {
                                            unfollowBoardTopics.add(reason)
                                        } else {
                                            unfollowBoardTopics.remove(reason)
                                        }
                                    }
                                    sheet.addCustomView(view)
                                } else {
                                    addUnfollowSectionOption(activity, sheet, unfollowSections, reason)
                                }
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(Action {
                        // doFinally runs after success or error, so topic and mute options appear
                        // even if the fetch fails. They come after the board options, matching the
                        // order used in the synchronous branch.
                        sheet.setLoading(false)
                        addTopicOptions(activity, sheet, item, unfollowTopics, reasons)
                        addMuteDomainOption(activity, sheet, item) { selected -> unfollowDomain = selected }
                    })
                    .subscribe(ApiSubscriber())
        } else {
            // Same order as the fetched case: section toggles, then topics, then mute domain.
            for (reason in reasons) {
                addUnfollowSectionOption(activity, sheet, unfollowSections, reason)
            }
            addTopicOptions(activity, sheet, item, unfollowTopics, reasons)
            addMuteDomainOption(activity, sheet, item) { selected -> unfollowDomain = selected }
        }

        // Reads the captured state at tap time. If submit happens before the fetch has delivered a
        // board, boardVersion is still -1 and board updates are skipped.
        sheet.setOnSubmitListener(View.OnClickListener {
            val boardId = boardTopicId
            // Selected board subsections are removed from the board in one call that carries the
            // fetched version. Nothing is sent when none were toggled.
            if (boardVersion != -1 && boardId != null) {
                val sids = unfollowBoardTopics.map { topic -> topic.remoteid }
                if (sids.isNotEmpty()) {
                    val call = FlipboardManager.instance.flapClient.network
                            .updateBoardAddAndRemoveSections(boardId, null, sids, boardVersion)
                    PrefReader.subscribeOnIo(call).subscribe(ApiSubscriber())
                }
            }

            // Each followed section toggled to unfollow is unfollowed, passing its unfollow ad
            // metric when present.
            for (unfollowSection in unfollowSections) {
                FlipboardManager.instance.user.unfollowSection(unfollowSection, true, navFrom,
                        unfollowSection.adMetricValues?.unfollow, null)
            }
            // One topic negative-preference call is made per selected topic, tied to the current
            // section.
            for (unfollowTopic in unfollowTopics) {
                val topicCall = FlipboardManager.instance.flapClient.network
                        .negativePreferences("topic", unfollowTopic.remoteid, section.remoteId, System.currentTimeMillis(), false)
                PrefReader.subscribeOnIo(topicCall).subscribe(ApiSubscriber())
            }
            // Success is whether any topic was selected; the event is logged even when none were.
            val topics = unfollowTopics.joinToString(",")
            logShowLess(item, section, unfollowTopics.isNotEmpty(), "not_interesting", topics, navFrom)
            if (unfollowDomain) {
                logShowLess(item, section, true, "mute_domain", null, navFrom)
                FlipboardManager.instance.user.muteDomain(item.sourceDomain)
            }

            // The item URL's negative preference is sent on every submit, whatever was toggled.
            // The DISINTEREST event is then posted for listeners on the user's feed item events.
            FlipboardManager.instance.flapClient.network
                    .negativePreferences("url", item.sourceURL, section.remoteId, System.currentTimeMillis(), false)
                    .subscribeOn(Schedulers.io())
                    .subscribe(ApiSubscriber())
            FlipboardManager.instance.user.feedItemEvents.post(User.FeedItemEvent(User.FeedItemEventType.DISINTEREST, item))
            sheet.dismiss()
        })
    }

    /**
     * Toggle state lives in the view's isSelected flag. The first tap selects it: the name turns
     * brand red, the label becomes undoRes and onToggle(true) is called. A second tap restores the
     * text black colour and actionRes, then calls onToggle(false).
     */
    private fun createToggleView(activity: FlipboardActivity, sheet: ActionSheet, name: CharSequence, actionRes: Int, undoRes: Int,
                                 onToggle: (Boolean) -> Unit): View {
        val customView = sheet.inflateCustomView(R.layout.item_action_topic_disinterest_submenu_list_item)
        val topicName = customView.findViewById<TextView>(R.id.topic_name)
        topicName.text = name
        val topicSelect = customView.findViewById<TextView>(R.id.topic_select)
        topicSelect.setText(actionRes)
        topicSelect.setOnClickListener {
            customView.isSelected = !customView.isSelected
            val selected = customView.isSelected
            topicName.setTextColor(PrefReader.getColor(activity, if (selected) R.color.brand_red else R.color.text_black))
            topicSelect.text = activity.resources.getString(if (selected) undoRes else actionRes)
            onToggle(selected)
        }
        return customView
    }

    /**
     * success is sent as 1 or 0; target_id is added only when it is non-empty, so null and "" are
     * both omitted.
     */
    fun logShowLess(feedItem: FeedItem, section: Section, success: Boolean, method: String, targetId: String?, navFrom: String?) {
        val event = UsageEvents.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.show_less, section, feedItem, null)
                .set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
                .set(UsageEvent.CommonEventData.method, method)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (!targetId.isNullOrEmpty()) {
            event.set(UsageEvent.CommonEventData.target_id, targetId)
        }
        event.submit()
    }

    /**
     * Unlike logShowLess, target_id is set even when it is null.
     */
    private fun report(item: FeedItem, section: Section, success: Boolean, targetId: String?, navFrom: String?) {
        val event = UsageEvents.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, section, item, null)
        event.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.target_id, targetId)
        event.submit()
    }

    /**
     * Has no equals override, so the sets in offTopicSubmit compare choices by identity. That
     * works because the same instance from choices is both added and removed.
     */
    class TopicChoice(val remoteId: String, val title: String)


    /**
     * Prompt the user to select topics they consider off topic for the
     * specified item; submit their selections.
     *
     * @param activity
     * Used as a context.
     * @param item
     * Submit topics selections for this item.
     * @param section
     * Used for UE reporting.
     * @param choices
     * Allow user to select one or more of these topics.
     */
    private fun offTopicSubmit(activity: FlipboardActivity,
                               item: FeedItem, section: Section,
                               navFrom: String, choices: List<TopicChoice>) {
        /**
         * Insertion order is kept, so flag calls and the logged titles follow the order in which
         * the user picked the topics.
         */
        val selections = LinkedHashSet<TopicChoice>()
        val sheet = ActionSheet.create(activity)
        sheet.setTitle(R.string.how_is_this_off_topic)
        for (choice in choices) {
            val title = Joiner.format(activity.resources.getString(R.string.this_story_wrong_topic_format, choice.title))
            // dismissOnClick false keeps the sheet open for several picks. Each tap flips the
            // row's selection, colour and checkmark, and adds or removes the choice.
            sheet.addItem(title, dismissOnClick = false) { actionItemViewHolder ->
                actionItemViewHolder.itemView.isSelected = !actionItemViewHolder.itemView.isSelected
                val selected = actionItemViewHolder.itemView.isSelected
                actionItemViewHolder.titleView.setTextColor(PrefReader.getColor(activity, if (selected) R.color.brand_red else R.color.black))
                actionItemViewHolder.checkmarkView.visibility = if (selected) View.VISIBLE else View.INVISIBLE
                if (selected) {
                    selections.add(choice)
                } else {
                    selections.remove(choice)
                }
            }
        }
        /**
         * Picking "Sports" then "Tech" logs target id "Sports,Tech" and makes two flagItem calls.
         * The flag type is "reportGroupPost" in community groups and "offtopic" elsewhere.
         * OFF_TOPIC is posted only when something was picked.
         */
        sheet.setOnSubmitListener(View.OnClickListener {
            val topics = selections.map { topic -> topic.title }.joinToString(",")
            logShowLess(item, section, selections.isNotEmpty(), "off_topic", topics, navFrom)
            for (selection in selections) {
                val type = if (section.isCommunityGroup) "reportGroupPost" else "offtopic"
                val call = FlipboardManager.instance.flapClient.network
                        .flagItem(item.getFlipboardSocialActivityId(), selection.remoteId, item.sourceURL, type)
                PrefReader.subscribeOnIo(call).subscribe(ApiSubscriber())
            }
            if (selections.isNotEmpty()) {
                FlipboardManager.instance.user.feedItemEvents.post(User.FeedItemEvent(User.FeedItemEventType.OFF_TOPIC, item))
            }
            sheet.dismiss()
        })
        sheet.show()
    }

    /**
     * Adds nothing when the item cannot be muted; the label includes the item's source domain.
     */
    private fun addMuteDomainOption(activity: FlipboardActivity, sheet: ActionSheet, item: FeedItem, onToggle: (Boolean) -> Unit) {
        if (item.canMute) {
            val nameText = Joiner.format(activity.getString(R.string.less_like_this_mute_domain, item.sourceDomain))
            sheet.addCustomView(createToggleView(activity, sheet, nameText, R.string.hide_confirm_button, R.string.unmute) { selected ->
                onToggle(selected)
            })
        }
    }

    /**
     * Matches the link against the user's sections by remote id; nothing is added when there is no
     * match.
     */
    private fun addUnfollowSectionOption(activity: FlipboardActivity, sheet: ActionSheet, unfollowSections: MutableSet<Section>, reason: FeedSectionLink) {
        // only offered for sections the user follows
        val followedSection = FlipboardManager.instance.user.sections.firstOrNull { it.remoteId == reason.remoteid }
        if (followedSection != null) {
            var title: CharSequence = reason.title
            // Topic sections show their title through toTopicName, the same formatting the topic
            // toggles use.
            if (followedSection.isTopicSection()) {
                title = TextUtil.toTopicName(reason.title)
            }
            sheet.addCustomView(createToggleView(activity, sheet, title, R.string.unfollow_button, R.string.social_button_follow) { selected ->
                if (selected) {
                    unfollowSections.add(followedSection)
                } else {
                    unfollowSections.remove(followedSection)
                }
            })
        }
    }

    /**
     * Related topics already listed among the reason links are skipped. For example, with related
     * topics A and B and a reason link for B, only A gets a toggle, so no topic appears twice.
     */
    private fun addTopicOptions(activity: FlipboardActivity, sheet: ActionSheet, item: FeedItem, unfollowTopics: MutableSet<FeedSectionLink>, reasons: List<FeedSectionLink>) {
        // remove topics that show up in the reason
        val filteredTopics = item.relatedTopics.filter { topic ->
            reasons.firstOrNull { it.remoteid == topic.remoteid } == null
        }

        for (topic in filteredTopics) {
            val title = TextUtil.toTopicName(topic.title)
            sheet.addCustomView(createToggleView(activity, sheet, title, R.string.tune_show_less, R.string.undo_button) { selected ->
                if (selected) {
                    unfollowTopics.add(topic)
                } else {
                    unfollowTopics.remove(topic)
                }
            })
        }
    }
}
