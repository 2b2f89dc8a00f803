package com.dramevik.idling

/**
 * A part of the app that Testify waits on: IdlingRegistry polls isIdle until every resource stays
 * idle.
 */
interface IdlingResource {
  val isIdle: Boolean
}
