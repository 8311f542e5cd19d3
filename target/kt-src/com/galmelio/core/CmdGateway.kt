package com.galmelio.core

// Abstracts every device shell call behind a single mockable interface,
// so orchestration logic can be unit-tested with fakes.
//
// The abstraction yields fully-buffered CmdResult values only.
interface CmdGateway {
    // privilege held by this gateway
    val privilege: Privilege

    // argv shorthand: joins the arguments with single spaces and runs the result.
    suspend fun run(argv: List<String>): CmdResult = run(argv.joinToString(" "))

    // single-string command execution.
    suspend fun run(cmd: String): CmdResult
}
