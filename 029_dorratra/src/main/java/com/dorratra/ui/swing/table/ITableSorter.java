package com.dorratra.ui.swing.table;

public interface ITableSorter {
}
