package com.example.bilitv.feature.detail
