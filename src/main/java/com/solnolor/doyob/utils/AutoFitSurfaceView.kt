package com.solnolor.doyob.utils

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import kotlin.math.roundToInt

/**
 * SurfaceView para la vista previa de la camara: conserva la proporcion del tamano que recibe la
 * camara y llena su espacio recortando lo que sobra.
 */
class AutoFitSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : SurfaceView(context, attrs, defStyle) {

    private var proporcion = 0f

    // ancho y alto del buffer de la camara; el buffer toma ese tamano
    fun setAspectRatio(width: Int, height: Int) {
        require(width > 0 && height > 0) { "Tamano invalido" }
        proporcion = width.toFloat() / height.toFloat()
        holder.setFixedSize(width, height)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val ancho = MeasureSpec.getSize(widthMeasureSpec)
        val alto = MeasureSpec.getSize(heightMeasureSpec)
        if (proporcion == 0f) {
            setMeasuredDimension(ancho, alto)
            return
        }
        // El sensor entrega cuadros apaisados: en vertical la proporcion se invierte
        val real = if (ancho > alto) proporcion else 1f / proporcion
        if (ancho < alto * real) {
            setMeasuredDimension((alto * real).roundToInt(), alto)
        } else {
            setMeasuredDimension(ancho, (ancho / real).roundToInt())
        }
    }
}
