package de.telneria.android.st2u

import z6.e_2

interface ISecureUnlock {
    fun handle(data: ByteArray): e_2<ByteArray>
}
