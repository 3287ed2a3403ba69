package com.dorratra.ui.jhotdraw;

/**
 * Marks a figure whose general (widget) properties can be edited from the editor's menus.
 */
public interface IGeneralPropertiesFigure
{
}
