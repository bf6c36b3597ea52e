// Stand-in for the generated protocol models: ids of files shared with a client.
package com.jetbrains.rd.ide.model

abstract class RdFileId
