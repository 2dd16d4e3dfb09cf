package base

import com.trello.rxlifecycle4.components.support.RxFragmentActivity

/** Base of every screen: RxLifecycle's activity, so calls can be bound to the screen's lifecycle. */
open class BaseActivity : RxFragmentActivity()
