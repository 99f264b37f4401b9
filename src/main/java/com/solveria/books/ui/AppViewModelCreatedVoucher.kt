package com.solveria.books.ui
