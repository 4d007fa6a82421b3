package com.solnolor.doyob
