/*
 * A React Native view that opens a popup list menu on tap and reports choices and open/closed
 * state back to JavaScript. Menu data arrives as either a flat item list or a list of sections.
 * formatItems normalises either one into maps, and updateMenuItems picks the active source.
 * showMenuLevel installs one level at a time into the shared items list and a fresh adapter.
 * Clicks are routed through handleItemClick. Items with a submenu replace the shown level in
 * place, with a synthetic back row prepended. Leaf items emit onActionPress and dismiss the popup,
 * and the dismiss listener then emits onMenuStateChange.
 */
package com.shopify.reactnativepolaris.menupicker

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.facebook.react.views.view.ReactViewGroup
import com.shopify.reactnativepolaris.R

class MenuPickerView(private val reactContext: ReactContext) :
    ReactViewGroup(reactContext) {
    /**
     * Compared against each leaf's value in getView to draw the check icon; a new value is only
     * seen when the adapter is next rebuilt, for example by launchMenu or a prop change.
     */
    private var selectedItemValue: String? = null
    /**
     * The level currently on screen; adapter positions and click positions both index into it, so
     * it is only replaced together with a new adapter in showMenuLevel.
     */
    private var items = mutableListOf<Map<String, Any?>>()
    /**
     * Plain items and section items are kept apart so the two props can arrive in any order
     * without overwriting each other.
     */
    private var plainItems = mutableListOf<Map<String, Any>>()
    private var sectionItems = mutableListOf<Map<String, Any>>()
    /**
     * Top-level list for the active source; every launch starts here, and back rows fall back to
     * it when they carry no saved level.
     */
    private var rootMenuItems: List<Map<String, Any?>> = emptyList()
    private var menuItemSource = MenuItemSource.PLAIN

    /**
     * Modal popup anchored under this view and offset downward by 4 pixels; any dismissal,
     * including tapping outside, reports the menu as closed.
     */
    private val listPopupWindow = ListPopupWindow(reactContext).apply {
        anchorView = this@MenuPickerView
        isModal = true
        verticalOffset = 4
        setBackgroundDrawable(ContextCompat.getDrawable(reactContext, R.drawable.menu_background))
        setOnDismissListener {
            updateIsMenuOpen(false)
        }

        // position indexes the current level, which showMenuLevel keeps in step with the installed
        // adapter.
        setOnItemClickListener { _, _, position, _ ->
            val item = items[position]
            handleItemClick(item)
        }
    }

    private var disabled = false

    /**
     * Only a confirmed single tap opens the menu, so a double tap or a long press does not launch
     * it.
     */
    private var gestureDetector: GestureDetector = GestureDetector(
        reactContext,
        object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                launchMenu()
                return super.onSingleTapConfirmed(e)
            }
        }
    )

    /**
     * Returning true also routes every gesture to this view's onTouchEvent, where the tap detector
     * sees it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Intercept all touches so children don't receive them
        return true
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Tapping on the view should open up the popup menu
        gestureDetector.onTouchEvent(ev)
        return super.onTouchEvent(ev)
    }

    /**
     * Divider, header and disabled rows are ignored; back and submenu rows navigate within the
     * popup; any other row is treated as a chosen action.
     */
    private fun handleItemClick(item: Map<String, Any?>) {
        val divider = item["divider"] as? Boolean ?: false
        val header = item["header"] as? Boolean ?: false
        val disabled = item["disabled"] as? Boolean ?: false
        if (divider || header || disabled) {
            return
        }

        // backTo holds a copy of the level that was showing when the submenu opened, so nested
        // submenus unwind one level per back press.
        if (item["back"] as? Boolean == true) {
            val backTo = item["backTo"] as? List<Map<String, Any?>> ?: rootMenuItems
            showMenuLevel(backTo)
            return
        }

        // For root [A(submenu [x, y]), B], clicking A shows [back "A", x, y], and that back row
        // returns to [A, B]. The label falls back to "Back" when missing.
        val submenu = item["submenu"] as? List<Map<String, Any?>>
        if (submenu != null) {
            val label = item["label"] as? String
            showMenuLevel(
                listOf(
                    mapOf(
                        "back" to true,
                        "label" to (label ?: "Back"),
                        "backTo" to items.toList()
                    )
                ) + submenu
            )
            return
        }

        // Items built by formatItems always carry a string value, so JavaScript receives the
        // chosen item's value under the key "value".
        val eventData = Arguments.createMap()
        eventData.putString("value", item["value"] as? String)
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
            id,
            "onActionPress",
            eventData
        )
        // The spoken announcement is sent only for a non-blank accessibility label and only while
        // the accessibility service is enabled.
        val accessibilityLabel = item["accessibilityLabel"] as? String
        if (!accessibilityLabel.isNullOrBlank()) {
            val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
            event.text.add(accessibilityLabel)
            event.className = Context::class.java.name
            event.packageName = context.packageName
            val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            if (manager.isEnabled) {
                manager.sendAccessibilityEvent(event)
            }
        }
        // Dismissing fires the popup's dismiss listener, which emits onMenuStateChange with false.
        listPopupWindow.dismiss()
    }

    /**
     * The plain source wins when it has entries, or when there are no section items either.
     * Example: an empty items prop arriving after non-empty sections leaves the menu on sections.
     */
    fun setItems(items: ReadableArray) {
        plainItems = formatItems(items)
        if (plainItems.isNotEmpty() || sectionItems.isEmpty()) {
            menuItemSource = MenuItemSource.PLAIN
        }
        updateMenuItems()
    }

    /**
     * Sections are flattened into one list: empty or malformed sections are skipped, a divider
     * goes between consecutive non-empty sections, and an optional header row goes at the start of
     * a section.
     */
    fun setSections(sections: ReadableArray) {
        val formattedItems = mutableListOf<Map<String, Any>>()
        for (index in 0 until sections.size()) {
            val section = sections.getMap(index) ?: continue
            val sectionItems = section.getArray("items") ?: continue
            val formattedSectionItems = formatItems(sectionItems)
            // Skipping empty sections here keeps two dividers from ever appearing back to back.
            if (formattedSectionItems.isEmpty()) continue

            if (formattedItems.isNotEmpty()) {
                formattedItems.add(mapOf("divider" to true))
            }
            // Elvis binds tighter than ==, so a missing display counts as "section", and only
            // "submenu" sections with a non-blank title get a header row.
            if (section.getString("display") ?: "section" == "submenu" && !section.getString("title").isNullOrBlank()) {
                formattedItems.add(mapOf("header" to true, "label" to section.getString("title")!!))
            }
            formattedItems.addAll(formattedSectionItems)
        }

        sectionItems = formattedItems
        // Mirrors the rule in setItems: sections win when non-empty, or when there are no plain
        // items.
        if (formattedItems.isNotEmpty() || plainItems.isEmpty()) {
            menuItemSource = MenuItemSource.SECTIONED
        }
        updateMenuItems()
    }

    /**
     * Entries without both a value and a label are dropped. A non-empty submenu is kept only on an
     * enabled item, and its children are formatted recursively. Otherwise the submenu is ignored
     * and the item becomes a leaf with destructive and optional accessibility label flags.
     */
    private fun formatItems(items: ReadableArray): MutableList<Map<String, Any>> {
        val formattedItems = mutableListOf<Map<String, Any>>()
        for (index in 0 until items.size()) {
            val item = items.getMap(index) ?: continue
            val value = item.getString("value") ?: continue
            val label = item.getString("label") ?: continue
            val submenuItems = item.getArray("submenu")
            if (submenuItems != null && submenuItems.size() > 0 && !item.booleanValue("disabled")) {
                formattedItems.add(
                    mutableMapOf(
                        "value" to value,
                        "label" to label,
                        "disabled" to item.booleanValue("disabled"),
                        "submenu" to formatItems(submenuItems)
                    )
                )
            } else {
                val accessibilityLabel = item.getString("accessibilityLabel")
                val formattedItem = mutableMapOf(
                    "value" to value,
                    "label" to label,
                    "disabled" to item.booleanValue("disabled"),
                    "destructive" to item.booleanValue("destructive")
                )
                if (!accessibilityLabel.isNullOrBlank()) {
                    formattedItem["accessibilityLabel"] = accessibilityLabel
                }
                formattedItems.add(formattedItem)
            }
        }
        return formattedItems
    }

    /**
     * A missing or null key reads as false instead of throwing from getBoolean.
     */
    private fun ReadableMap.booleanValue(key: String): Boolean =
        hasKey(key) && !isNull(key) && getBoolean(key)

    /**
     * Runs after every items or sections change, so an open popup is refreshed and reset to the
     * top level of the active source.
     */
    private fun updateMenuItems() {
        val selectedSource = when (menuItemSource) {
            MenuItemSource.PLAIN -> plainItems
            MenuItemSource.SECTIONED -> sectionItems
        }
        rootMenuItems = selectedSource
        showMenuLevel(selectedSource)
    }

    /**
     * Swaps the level data and the adapter in one step. Calling show again on an already visible
     * popup makes it pick up the new list and size.
     */
    private fun showMenuLevel(levelItems: List<Map<String, Any?>>) {
        items = levelItems.toMutableList()
        val arrayAdapter =
            object : ArrayAdapter<String>(
                reactContext,
                R.layout.listpopupwindow_item,
                items.map { (it["label"] as? String) ?: "" },
            ) {
                // Back rows are always clickable; dividers, headers and disabled items are not, so
                // the list never delivers clicks for them.
                override fun isEnabled(position: Int): Boolean {
                    val item = items[position]
                    if (item["back"] as? Boolean == true) {
                        return true
                    }
                    val divider = item["divider"] as? Boolean ?: false
                    val header = item["header"] as? Boolean ?: false
                    val disabled = item["disabled"] as? Boolean ?: false
                    return !divider && !header && !disabled
                }

                // The three view types keep recycled action rows from being handed to divider or
                // header positions and back again.
                override fun getItemViewType(position: Int): Int {
                    val item = items[position]
                    val divider = item["divider"] as? Boolean ?: false
                    val header = item["header"] as? Boolean ?: false
                    return when {
                        divider -> DIVIDER_ITEM
                        header -> HEADER_ITEM
                        else -> ACTION_ITEM
                    }
                }

                override fun getViewTypeCount(): Int = 3

                // Divider and header rows are built fresh on each call and ignore convertView;
                // action rows go through the base adapter, which inflates listpopupwindow_item and
                // fills in the label.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val item = items[position]
                    val divider = item["divider"] as? Boolean ?: false
                    if (divider) {
                        return View(context).apply {
                            val density = context.resources.displayMetrics.density
                            // The height is 1dp truncated to whole pixels, e.g. a density of 2.75
                            // gives 2 px.
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                (1 * density).toInt()
                            )
                            setBackgroundColor(
                                ContextCompat.getColor(context, R.color.border_secondary)
                            )
                        }
                    }
                    val header = item["header"] as? Boolean ?: false
                    if (header) {
                        return TextView(context).apply {
                            val density = context.resources.displayMetrics.density
                            text = item["label"] as? String
                            val horizontalPadding = (16 * density).toInt()
                            setPadding(
                                horizontalPadding,
                                (12 * density).toInt(),
                                horizontalPadding,
                                (4 * density).toInt()
                            )
                            // The TextView float setter takes scaled pixels, so this header text
                            // follows the user's font size setting.
                            textSize = 13f
                            isEnabled = false
                            setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                        }
                    }

                    val view = super.getView(position, convertView, parent)
                    view.contentDescription = item["accessibilityLabel"] as? String
                    val isBack = item["back"] as? Boolean ?: false
                    val hasSubmenu = item["submenu"] != null
                    val label = item["label"] as? String ?: ""
                    val disabled = item["disabled"] as? Boolean ?: false
                    val destructive = item["destructive"] as? Boolean ?: false

                    // Styling applies only when the item layout's root is a TextView; otherwise
                    // the row is returned as inflated.
                    if (view is TextView) {
                        view.text = when {
                            isBack -> BACK_PREFIX + label
                            hasSubmenu -> label + SUBMENU_SUFFIX
                            else -> label
                        }
                        view.isEnabled = !disabled
                        view.setTextColor(
                            ContextCompat.getColor(
                                view.context,
                                when {
                                    // Disabled wins over destructive, so a disabled destructive
                                    // item shows the disabled colour.
                                    disabled -> R.color.text_disabled
                                    destructive -> R.color.text_critical
                                    else -> R.color.text
                                }
                            )
                        )

                        // Setting check icon next to the selected item
                        val isSelected = !isBack && !hasSubmenu && item["value"] as? String == selectedItemValue
                        val checkIcon = if (isSelected) {
                            // mutate gives this row its own drawable state, so tinting it does not
                            // change other users of the same resource.
                            ContextCompat.getDrawable(
                                view.context,
                                R.drawable.ic_polaris_next_check_icon
                            )?.mutate()
                        } else {
                            null
                        }
                        checkIcon?.let { drawable ->
                            DrawableCompat.setTint(
                                drawable,
                                ContextCompat.getColor(view.context, R.color.text)
                            )
                        }
                        // The icon sits at the end edge; passing null clears a check left on a
                        // recycled row.
                        view.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            null,
                            null,
                            checkIcon,
                            null
                        )
                    }
                    return view
                }

                // Returning false makes the list ask isEnabled for each row instead of treating
                // every row as clickable.
                override fun areAllItemsEnabled(): Boolean = false
            }
        listPopupWindow.setAdapter(arrayAdapter)
        if (listPopupWindow.isShowing) {
            listPopupWindow.show()
        }
    }

    /**
     * Only blocks future launches; a popup that is already open stays open.
     */
    fun setDisabled(value: Boolean) {
        disabled = value
    }

    fun setSelectedItemValue(value: String?) {
        selectedItemValue = value
    }

    /**
     * Each launch resets to the root level, so a submenu left open by a previous dismissal is not
     * shown again.
     */
    fun launchMenu() {
        if (!disabled) {
            showMenuLevel(rootMenuItems)
            listPopupWindow.show()
            updateIsMenuOpen(true)
        }
    }

    /**
     * Events are addressed by this view's id, which React Native uses to find the matching
     * JavaScript component.
     */
    private fun updateIsMenuOpen(value: Boolean) {
        val eventData = Arguments.createMap().apply {
            putBoolean("isMenuOpen", value)
        }
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
            id,
            "onMenuStateChange",
            eventData
        )
    }

    private enum class MenuItemSource {
        PLAIN,
        SECTIONED,
    }

    /**
     * The view type values must stay in the range 0 to 2 to match getViewTypeCount.
     */
    private companion object {
        const val ACTION_ITEM = 0
        const val DIVIDER_ITEM = 1
        const val HEADER_ITEM = 2
        const val BACK_PREFIX = "‹  "
        const val SUBMENU_SUFFIX = "  ›"
    }
}
