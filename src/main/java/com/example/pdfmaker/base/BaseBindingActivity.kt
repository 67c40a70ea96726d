/*
 * Base activity whose onCreate runs a fixed order: inject, inflate the layout, then initView,
 * initData and startObserve. With data binding on, the binding uses this activity as its lifecycle
 * owner and is unbound in onDestroy before the superclass runs. With it off, mBinding is never set
 * and must not be read.
 */
package com.example.pdfmaker.base

import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.FragmentActivity

abstract class BaseBindingActivity<VB : ViewDataBinding>(private val useDataBinding: Boolean = true) :
    FragmentActivity() {

    protected lateinit var mBinding: VB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        inject()

        if (useDataBinding) {
            mBinding = DataBindingUtil.setContentView(this, getLayoutResId())
            mBinding.lifecycleOwner = this
            val decorView = mBinding.root
            // The root view consumes every touch that reaches it, so touches that child views
            // leave unhandled end here.
            decorView.setOnTouchListener { _, _ -> true }
        } else {
            setContentView(getLayoutResId())
        }

        initView()
        initData()
        startObserve()
    }

    override fun onDestroy() {
        if (useDataBinding) {
            mBinding.unbind()
        }
        super.onDestroy()
    }


    abstract fun getLayoutResId(): Int

    abstract fun initView()

    abstract fun initData()

    open fun inject() {}

    open fun startObserve() {}
}
