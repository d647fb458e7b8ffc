package com.qualeto.android.mimi.ui;

public class ResumeEvent {
}
