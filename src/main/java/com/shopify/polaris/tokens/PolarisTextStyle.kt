/*
 * Holds the fixed typography values for each text style as enum constants that callers read
 * through the five properties. Variants of one size share font size, line height and letter
 * spacing and differ only in weight and the underline flag, for example BodySm at 400,
 * BodySmMedium at 500 and BodySmMediumUnderline at 500 with underline.
 */
package com.shopify.polaris.tokens

/**
 * Polaris text style tokens.
 *
 * Each value carries the font size, line height, letter spacing, font weight
 * and underline flag of the style.
 */
enum class PolarisTextStyle(
  val fontSize: Float,
  val lineHeight: Float,
  val letterSpacing: Float,
  val fontWeight: Int,
  val isUnderlined: Boolean,
) {
  //  Body Emphasized
  BodyLgUnderline(
    fontSize = 18f,
    lineHeight = 24f,
    letterSpacing = -0.2f,
    fontWeight = 400,
    isUnderlined = true,
  ),
  /**
   * Same metrics as BodyLg at weight 500; a new size variant needs all five values kept in step
   * with its base style.
   */
  BodyLgMedium(
    fontSize = 18f,
    lineHeight = 24f,
    letterSpacing = -0.2f,
    fontWeight = 500,
    isUnderlined = false,
  ),
  BodyLgSemibold(
    fontSize = 18f,
    lineHeight = 24f,
    letterSpacing = -0.2f,
    fontWeight = 600,
    isUnderlined = false,
  ),

  //  Body Emphasized
  BodyMdUnderline(
    fontSize = 16f,
    lineHeight = 24f,
    letterSpacing = -0.2f,
    fontWeight = 400,
    isUnderlined = true,
  ),
  BodyMdMedium(
    fontSize = 16f,
    lineHeight = 24f,
    letterSpacing = -0.2f,
    fontWeight = 500,
    isUnderlined = false,
  ),
  BodyMdSemibold(
    fontSize = 16f,
    lineHeight = 24f,
    letterSpacing = -0.2f,
    fontWeight = 600,
    isUnderlined = false,
  ),

  //  Body Emphasized
  BodySmUnderline(
    fontSize = 14f,
    lineHeight = 20f,
    letterSpacing = -0.2f,
    fontWeight = 400,
    isUnderlined = true,
  ),
  BodySmMedium(
    fontSize = 14f,
    lineHeight = 20f,
    letterSpacing = -0.2f,
    fontWeight = 500,
    isUnderlined = false,
  ),
  /**
   * The only constant that pairs weight 500 with an underline; the other underlined styles use
   * weight 400.
   */
  BodySmMediumUnderline(
    fontSize = 14f,
    lineHeight = 20f,
    letterSpacing = -0.2f,
    fontWeight = 500,
    isUnderlined = true,
  ),
  BodySmSemibold(
    fontSize = 14f,
    lineHeight = 20f,
    letterSpacing = -0.2f,
    fontWeight = 600,
    isUnderlined = false,
  ),

  /**
   * All 12f styles here use zero letter spacing, while every larger one is negative.
   */
  BodyXsSemibold(
    fontSize = 12f,
    lineHeight = 16f,
    letterSpacing = 0f,
    fontWeight = 600,
    isUnderlined = false,
  ),

  //  Heading
  Heading2Xl(
    fontSize = 24f,
    lineHeight = 32f,
    letterSpacing = -0.3f,
    fontWeight = 700,
    isUnderlined = false,
  ),
  /**
   * Keeps the 32f line height of Heading2Xl although its font size is 2 smaller.
   */
  HeadingXl(
    fontSize = 22f,
    lineHeight = 32f,
    letterSpacing = -0.2f,
    fontWeight = 700,
    isUnderlined = false,
  ),
  HeadingLg(
    fontSize = 20f,
    lineHeight = 24f,
    letterSpacing = -0.2f,
    fontWeight = 600,
    isUnderlined = false,
  ),
  /**
   * At 16f, HeadingMd uses a 20f line height where BodyMd at the same size uses 24f.
   */
  HeadingMd(
    fontSize = 16f,
    lineHeight = 20f,
    letterSpacing = -0.2f,
    fontWeight = 600,
    isUnderlined = false,
  ),
  HeadingSm(
    fontSize = 14f,
    lineHeight = 20f,
    letterSpacing = -0.2f,
    fontWeight = 600,
    isUnderlined = false,
  ),
  HeadingXs(
    fontSize = 12f,
    lineHeight = 16f,
    letterSpacing = 0f,
    fontWeight = 600,
    isUnderlined = false,
  ),

  // Body
  BodyLg(
    fontSize = 18f,
    lineHeight = 24f,
    letterSpacing = -0.2f,
    fontWeight = 400,
    isUnderlined = false,
  ),
  BodyMd(
    fontSize = 16f,
    lineHeight = 24f,
    letterSpacing = -0.2f,
    fontWeight = 400,
    isUnderlined = false,
  ),
  BodySm(
    fontSize = 14f,
    lineHeight = 20f,
    letterSpacing = -0.2f,
    fontWeight = 400,
    isUnderlined = false,
  ),
  /**
   * BodyXs uses weight 500, unlike the 400 of BodyLg, BodyMd and BodySm.
   */
  BodyXs(
    fontSize = 12f,
    lineHeight = 16f,
    letterSpacing = 0f,
    fontWeight = 500,
    isUnderlined = false,
  ),
}
