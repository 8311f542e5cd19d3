/*
 * Builds PolicyActivity's view models: a set test instance is returned when the requested class is
 * DualViewModel or a supertype of it, and otherwise a new DualViewModelFactory creates the model.
 */
package com.galmelio.plus

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** PolicyActivity 的 ViewModel 工厂：有测试替身时优先返回，否则走 DualViewModelFactory.create(...) */
internal class PolicyViewModelFactory(private val activity: PolicyActivity) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // 仅在请求类型兼容 DualViewModel 时注入测试替身
        val injected = PolicyActivity.testViewModel
        // The assignability check keeps the unchecked cast below valid for the requested type.
        if (injected != null && modelClass.isAssignableFrom(DualViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return injected as T
        }
        return DualViewModelFactory(activity.applicationContext, activity.packageName).create(modelClass)
    }
}
