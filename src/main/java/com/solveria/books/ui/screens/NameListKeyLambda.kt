package com.solveria.books.ui.screens
