package com.shopify.banking.designsystem.duxinteraction

// Component type keys reported with interactions
enum class DuxComponentType(val key: String) {
    /**
     * The key strings are separate from constant names, so renaming a constant leaves its key
     * unchanged.
     */
    BUTTON("Button"),
    CELL("Cell"),
    LIST_ITEM("ListItem"),
    SHEET("Sheet"),
}
