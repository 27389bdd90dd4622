package com.ixletor.vstb7.player.ima

import com.ixletor.vstb7.player.Player

/** A player of a stream with ads the IMA ad service inserts. */
interface IMAPlayer : Player
