/*
 * Text components: screen titles, a text in a rounded pill, and a text field with a line under
 * it that turns red on error.
 */
package com.veltanix.manager.ui_components.texts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltanix.manager.features.app_theme.ui.AppColors
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun TitleText(text: String, modifier: Modifier = Modifier) {
    // The size and weight are fixed, and the colour comes from the surrounding content colour.
    Text(text, modifier, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The string is resolved during composition and then passed to the String overload, so both
 * overloads look the same.
 */
@Composable
fun TitleText(text: StringResource, modifier: Modifier = Modifier) = TitleText(stringResource(text), modifier)

/** [text] on a pill of [backgroundColor]: [paddingSmall] inside the pill, [paddingMedium] around it. */
@Composable
fun RoundedText(
    text: String,
    modifier: Modifier = Modifier,
    backgroundColor: Color = AppColors.grayDarkLight,
    fontSize: TextUnit = 12.sp,
    paddingMedium: Dp = 0.dp,
    paddingSmall: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
) {
    // Modifier order builds the pill: the first padding is an outer margin the background does not
    // cover, the background then paints the shape, and the last padding insets the text inside it;
    // RoundedCornerShape(50) means 50 percent corners, so the ends are fully round.
    Text(
        text,
        modifier.padding(paddingMedium).background(backgroundColor, RoundedCornerShape(50)).padding(paddingSmall),
        fontSize = fontSize,
        letterSpacing = 1.3.sp,
    )
}

/**
 * With a single style, the when below is exhaustive; adding a style forces a colour choice there.
 */
enum class UnderlinedTextFieldUnderlineStyle { Plain }

/** A one-line field; typed text passes [inputFilter] and is cut to [maxLength] characters. */
@Composable
fun UnderlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isError: Boolean = false,
    underlineStyle: UnderlinedTextFieldUnderlineStyle = UnderlinedTextFieldUnderlineStyle.Plain,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    maxLength: Int = Int.MAX_VALUE,
    inputFilter: (String) -> String = { it },
) {
    // An error always wins: isError true gives a red line whatever underlineStyle is.
    val line = if (isError) AppColors.red else when (underlineStyle) {
        UnderlinedTextFieldUnderlineStyle.Plain -> AppColors.gray
    }
    // A disabled field draws the inherited content colour at half alpha; the underline keeps its
    // colour.
    val textColor = LocalContentColor.current.copy(alpha = if (enabled) 1f else 0.5f)
    // The field is controlled, so it shows only the value the caller passes back; the filter runs
    // before the length cut, so with maxLength 4 and a digits-only filter, typing "a12345" yields
    // "1234".
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(inputFilter(it).take(maxLength)) },
        modifier = modifier.drawBehind {
            // drawBehind comes before the vertical padding, so the drawn area includes the 6 dp
            // padding and the 1 dp line sits 6 dp below the text.
            drawLine(line, Offset(0f, size.height), Offset(size.width, size.height), 1.dp.toPx())
        }.padding(vertical = 6.dp),
        enabled = enabled,
        singleLine = true,
        textStyle = TextStyle(color = textColor, fontSize = 15.sp),
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        keyboardOptions = keyboardOptions,
    )
}
