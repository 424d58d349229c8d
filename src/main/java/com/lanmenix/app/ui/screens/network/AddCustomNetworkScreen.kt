/*
 * Collects a server address and an optional network name, checks the address only when the button
 * is pressed, and hands a new NetworkDto to the caller through onSave. The back arrow calls
 * onCancel. The three pieces of state are held with remember, so they survive recomposition but
 * reset if the screen leaves composition. Editing the address clears any error shown; editing the
 * name does not. Nothing is stored or sent over the network here.
 */
package com.lanmenix.app.ui.screens.network

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Lan
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanmenix.app.data.api.dto.NetworkDto
import com.lanmenix.app.i18n.LocalLanguage
import com.lanmenix.app.i18n.tr
import com.lanmenix.app.ui.commercial.AnimatedEnterpriseBackground
import com.lanmenix.app.ui.commercial.EnterprisePanel
import com.lanmenix.app.ui.commercial.EnterpriseBlue
import com.lanmenix.app.ui.commercial.EnterpriseCyan
import com.lanmenix.app.ui.commercial.EnterpriseMuted
import java.util.UUID

@Composable fun AddCustomNetworkScreen(onSave:(NetworkDto)->Unit,onCancel:()->Unit){ val language=LocalLanguage.current; var serverUrl by remember{ mutableStateOf("https://") }; var networkName by remember{mutableStateOf("")}; var error by remember{mutableStateOf<String?>(null)}
 Box(Modifier.fillMaxSize(), Alignment.TopStart){ AnimatedEnterpriseBackground(Modifier.fillMaxSize()); Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){ IconButton(onClick=onCancel){ Text("←") }; Spacer(Modifier.height(28.dp)); EnterprisePanel(Modifier.fillMaxWidth()){ Icon(Icons.Outlined.Dns,null,Modifier.size(42.dp),tint=EnterpriseCyan); Spacer(Modifier.height(14.dp)); Text(tr(language,"Connect by IP or URL","Подключение по IP или URL","IP yoki URL orqali ulanish"),style=MaterialTheme.typography.headlineSmall); Spacer(Modifier.height(6.dp)); Text(tr(language,"Enter the address of your corporate LANMENIX server.","Введите адрес корпоративного сервера LANMENIX.","Korporativ LANMENIX server manzilini kiriting."),color=EnterpriseMuted); Spacer(Modifier.height(22.dp)); OutlinedTextField(serverUrl,{serverUrl=it;error=null},Modifier.fillMaxWidth(),singleLine=true,label={Text("Server IP or URL")},placeholder={Text("https://chat.example")},leadingIcon={Icon(Icons.Outlined.Lan,null)}); Spacer(Modifier.height(12.dp)); OutlinedTextField(networkName,{networkName=it},Modifier.fillMaxWidth(),singleLine=true,label={Text(tr(language,"Network name","Название сети","Tarmoq nomi"))}); if(error!=null){Spacer(Modifier.height(10.dp));Text(error!!,color=MaterialTheme.colorScheme.error)}; Spacer(Modifier.height(18.dp)); Button(onClick={ val clean=serverUrl.trim().trimEnd('/'); when{ clean.length<=8->error=tr(language,"Enter a valid server address.","Введите корректный адрес сервера.","To‘g‘ri server manzilini kiriting."); !clean.startsWith("https://")->error=tr(language,"HTTPS is required.","Требуется HTTPS.","HTTPS talab qilinadi."); else->onSave(NetworkDto(UUID.randomUUID().toString(),networkName.ifBlank{"Corporate Network"},networkName.ifBlank{"Private organization"},clean,"active",true)) } },Modifier.fillMaxWidth().height(54.dp),colors=ButtonDefaults.buttonColors(containerColor=EnterpriseBlue)){ Text(tr(language,"Connect","Подключиться","Ulanish")) } } } } }
