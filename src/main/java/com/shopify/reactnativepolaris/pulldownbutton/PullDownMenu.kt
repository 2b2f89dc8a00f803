package com.shopify.reactnativepolaris.pulldownbutton

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.facebook.react.views.view.ReactViewGroup
import com.shopify.polaris.tokens.PolarisIcon
import com.shopify.reactnativepolaris.pulldownbutton.menu.CompactStyle
import com.shopify.reactnativepolaris.pulldownbutton.menu.MenuAction
import com.shopify.reactnativepolaris.pulldownbutton.menu.MenuBuilder
import com.shopify.reactnativepolaris.pulldownbutton.menu.MenuSection

/**
 * PullDownMenu — a view group that owns the JS-supplied nested menu
 * descriptor (`items`) and the current `title`, builds the popup menu from
 * them and forwards action selections to JS as `onActionPress` events.
 */
class PullDownMenu(private val reactContext: ReactContext) : ReactViewGroup(reactContext) {

  private val menuBuilder = MenuBuilder()

  private var title: String? = null
  private var items: ReadableArray? = null

  fun setTitle(title: String?) {
    this.title = title
    renderMenu()
  }

  fun setItems(items: ReadableArray) {
    this.items = items
    renderMenu()
  }

  private fun renderMenu() {
    // Clearing first makes each prop change rebuild the menu instead of appending. If a title
    // arrives before any items, the menu stays empty.
    menuBuilder.clear()

    val items = this.items ?: return

    // Top-level leaf actions are batched into one "anchor" section under the
    // JS-supplied `title`. A nested section (has `.items`) flushes the anchor
    // and is emitted as its own section, so sections and leaves keep the
    // order in which JS declared them.
    var anchorActions = MenuSection(title)

    for (i in 0 until items.size()) {
      val item = items.getMap(i) ?: continue
      if (item.hasKey("items")) {
        // A non-empty title makes the anchor non-blank even with no actions, so it is still
        // emitted as a bare header.
        if (!anchorActions.blank) {
          menuBuilder.addSection(anchorActions)
          // The replacement anchor has no title, so the JS `title` heads only the first run of
          // leaves.
          anchorActions = MenuSection()
        }
        // Sections that return null (no `items` array, or a submenu with no valid children) are
        // left out.
        buildMenuSection(item)?.let { menuBuilder.addSection(it) }
      } else {
        buildMenuAction(item)?.let { anchorActions.addAction(it) }
      }
    }

    if (!anchorActions.blank) {
      menuBuilder.addSection(anchorActions)
    }
  }

  private fun buildMenuSection(itemMap: ReadableMap): MenuSection? {
    val childItems = itemMap.getArray("items") ?: return null

    val displayAsNestedMenu = itemMap.getString("display") == "submenu"
    if (displayAsNestedMenu) {
      // A titled "submenu" section becomes a single action that carries its
      // child actions as a submenu. Invalid children are skipped and an empty
      // submenu is dropped; without a title the section falls through to the
      // regular header+actions section below.
      val title = itemMap.getString("title")
      if (!title.isNullOrEmpty()) {
        val submenuActions = mutableListOf<MenuAction>()
        for (j in 0 until childItems.size()) {
          val childMap = childItems.getMap(j) ?: continue
          buildMenuAction(childMap)?.let { submenuActions.add(it) }
        }
        if (submenuActions.isEmpty()) return null

        val submenuIcon = if (itemMap.hasKey("icon")) {
          resolvePolarisIcon(itemMap.getString("icon"))
        } else {
          null
        }

        // Selecting the submenu action itself sends no event. Only its child actions call
        // `onActionPress`.
        val action = MenuAction(
          title = itemMap.getString("title") ?: "",
          icon = submenuIcon,
          submenuActions = submenuActions,
          onClick = {},
        )

        // This wrapper section has no title, so no header row sits above the submenu action.
        return MenuSection().addAction(action)
      }
    }

    val compact = if (itemMap.hasKey("compact")) {
      // An unrecognised `compact` string gives null, so the section gets no compact style.
      CompactStyle.fromValue(itemMap.getString("compact"))
    } else {
      null
    }
    val section = MenuSection(itemMap.getString("title"), compact)

    for (j in 0 until childItems.size()) {
      val childMap = childItems.getMap(j) ?: continue
      buildMenuAction(childMap)?.let { section.addAction(it) }
    }

    // The section is returned even if every child was skipped.
    return section
  }

  private fun buildMenuAction(itemMap: ReadableMap): MenuAction? {
    // Actions without a `key` or `title` are skipped.
    val key = itemMap.getString("key") ?: return null
    val actionTitle = itemMap.getString("title") ?: return null

    val icon = if (itemMap.hasKey("icon")) {
      resolvePolarisIcon(itemMap.getString("icon"))
    } else {
      null
    }
    val destructive = if (itemMap.hasKey("destructive")) {
      itemMap.getBoolean("destructive")
    } else {
      false
    }
    val disabled = if (itemMap.hasKey("disabled")) {
      itemMap.getBoolean("disabled")
    } else {
      false
    }
    val testID = itemMap.getString("testID")

    // The closure captures `key`, so JS receives the action's key, not its title.
    return MenuAction(
      title = actionTitle,
      icon = icon,
      destructive = destructive,
      disabled = disabled,
      testID = testID,
      onClick = { onActionPress(key) },
    )
  }

  /**
   * Resolve a JS-side `PolarisIcon` name (kebab-case from `PolarisIconName`) to
   * a `PolarisIcon` case by matching its PascalCase form with an `Icon` suffix
   * (`ShareIcon`, `AppsFilledIcon`, ...), falling back to a case named exactly
   * like the given name. Logs a warning when nothing matches.
   */
  private fun resolvePolarisIcon(name: String?): PolarisIcon? {
    if (name.isNullOrEmpty()) return null
    // Example: "apps-filled" becomes "AppsFilledIcon" and "share" becomes "ShareIcon". Empty parts
    // from doubled hyphens add nothing.
    val targetName = name
      .split("-")
      .joinToString("") { part ->
        if (part.isEmpty()) {
          ""
        } else {
          part[0].uppercaseChar() + part.substring(1)
        }
      } + "Icon"
    // The fallback also accepts a name that already equals a case name.
    val match = PolarisIcon.values().firstOrNull { it.name == targetName }
      ?: PolarisIcon.values().firstOrNull { it.name == name }
    if (match == null) {
      Log.w(
        "PullDownMenu",
        "Unable to resolve PolarisIcon for name '$name'. " +
          "Verify the JS-side icon is a valid `PolarisIconName` (kebab-case, e.g. 'share', 'apps-filled').",
      )
    }
    return match
  }

  fun openMenu() {
    // Shows whatever sections the last `renderMenu` built.
    menuBuilder.show(reactContext, this)
  }

  private fun onActionPress(key: String) {
    val event = Arguments.createMap().apply {
      putString("key", key)
    }
    // `id` tells JS which view instance the event belongs to.
    val context = context as ReactContext
    context.getJSModule(RCTEventEmitter::class.java).receiveEvent(
      id,
      "onActionPress",
      event,
    )
  }
}
