/*
 * An AppCompatActivity whose onCreate only calls super, so it shows no layout of its own.
 */
package com.solnolor.doyob

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.solnolor.doyob.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

 private lateinit var binding:ActivityMainBinding

 override fun onCreate(savedInstanceState: Bundle?) {
  super.onCreate(savedInstanceState)
 }
}
